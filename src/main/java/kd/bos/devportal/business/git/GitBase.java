/*
 * Wraps one object, set at construction, and returns it from getOrigin so subclasses can read it.
 */
package kd.bos.devportal.business.git;

public class GitBase<T> {

    private T t;

    public T getOrigin() {
        return t;
    }
    public GitBase(T t) {
        this.t = t;
    }
}
