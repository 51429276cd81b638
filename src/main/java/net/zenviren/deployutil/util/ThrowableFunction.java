package net.zenviren.deployutil.util;

/**
 * 可抛出Exception的Function
 * @param <T>
 * @param <R>
 */
@FunctionalInterface
public interface ThrowableFunction<T, R>  {

    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     * @return the function result
     */
    R apply(T t) throws Exception;

}
