// Stand-in for the shared library net.zalvirix.shared (not the real one): a permission condition that always allows the call.
package net.zalvirix.shared.controller.items.magic;

public class AllowAllCondition {
    public boolean allow() {
        return true;
    }
}
