/*
 * A named, indexed task vertex whose computation weight is the one mutable field; toString gives
 * the bare name, so printed schedules and graphs show task names.
 */
package solrebex.schedule;

public class BasicTaskVertex implements TaskVertex {
    private final String name;
    private final int index;
    /**
     * Starts at 0 and stays so until setWeight is called; finish times built on this weight use
     * that value.
     */
    private int weight;

    public BasicTaskVertex(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public int index() {
        return index;
    }

    @Override
    public int weight() {
        return weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return name;
    }
}
