/* Stand-in for Vystorm Core (Vystorm.vystorm_core.panel.Result): the outcome of a widget callback. */
package Vystorm.vystorm_core.panel;

public record Result(boolean success, String message) {
    public static Result ok() { return new Result(true, null); }

    public static Result ok(String message) { return new Result(true, message); }

    public static Result error(String message) { return new Result(false, message); }
}
