// Stand-in for the shared library net.zalvirix.shared (not the real one): a point in time (UTC milliseconds) for forms.
package net.zalvirix.shared.utils;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class TSDate {
    private long time;

    public TSDate(Date date) {
        this.time = date == null ? 0 : date.getTime();
    }
}
