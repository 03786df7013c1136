package app.mapping;

/**
 * 转换器接口，用于将一种对象转换为另一种对象
 */
public interface Transformer<T, R> {
    /**
     * 将输入对象转换为输出对象
     * @param input 输入对象
     * @return 转换后的输出对象
     */
    R apply(T input);
}
