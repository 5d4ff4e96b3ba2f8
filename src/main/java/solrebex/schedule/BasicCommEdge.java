package solrebex.schedule;

public class BasicCommEdge<V extends TaskVertex> implements CommEdge<V> {
    private final String name;
    private final V from;
    private final V to;
    /**
     * 0 until setWeight is called.
     */
    private int weight;

    /**
     * @param directed task graphs are directed graphs: the edge always leads from 'from' to 'to'
     */
    public BasicCommEdge(String name, V from, V to, boolean directed) {
        this.name = name;
        this.from = from;
        this.to = to;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public V from() {
        return from;
    }

    @Override
    public V to() {
        return to;
    }

    @Override
    public int weight() {
        return weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }
}
