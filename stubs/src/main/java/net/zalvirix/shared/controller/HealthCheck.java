// Stand-in for the shared library net.zalvirix.shared (not the real one): collects server errors met at run time.
package net.zalvirix.shared.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HealthCheck {
    public static final List<ServerErrorResponse> errors = new CopyOnWriteArrayList<>();
}
