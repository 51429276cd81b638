package net.zenviren.deployutil.util;

/**
 * 可抛出Exception的Consumer
 * @param <T>
 */
@FunctionalInterface
public interface ThrowableConsumer<T> {

    /**
     * Applies this consumer to the given argument.
     *
     * @param t the input argument
     */
    void accept(T t) throws Exception;

}
