/*
 * Holds a single untyped ThreadLocal, which gives each thread its own slot.
 */
package app.holder;

public abstract class ThreadLocalHolder {

    public static final ThreadLocal local = new ThreadLocal();

}
