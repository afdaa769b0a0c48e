/*
 * Fixed-size object array with a fill count; a capacity below one is raised to one.
 */
package unnamed;

public final class RingBuffer {

    Object[] items;
    int capacity;
    int count = 0;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        if (this.capacity <= 0) {
            this.capacity = 1;
        }
        this.items = new Object[this.capacity];
    }
}
