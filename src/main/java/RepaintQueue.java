/**
 * A growing list of objects: the widgets waiting for a repaint, a widget's commands, a row of a
 * tile layout. Its array is handed out as it is: the used part ends at the first null.
 */
public class RepaintQueue {
    private Object[] elements = new Object[8];
    private int count;

    public void add(Object element) {
        if (count == elements.length) {
            // Capacity doubles when full: 8, then 16, then 32.
            Object[] larger = new Object[count * 2];
            System.arraycopy(elements, 0, larger, 0, count);
            elements = larger;
        }
        elements[count++] = element;
    }

    /**
     * Removes the first occurrence of the element; returns whether there was one.
     */
    public boolean remove(Object element) {
        int index = indexOf(element);
        if (index < 0) {
            return false;
        }
        count--;
        // Later elements shift left one place, keeping their order.
        System.arraycopy(elements, index + 1, elements, index, count - index);
        // Clears the vacated slot, so the array holds no reference past count.
        elements[count] = null;
        return true;
    }

    public boolean contains(Object element) {
        return indexOf(element) >= 0;
    }

    private int indexOf(Object element) {
        for (int i = 0; i < count; i++) {
            // Matches by identity first, then by equals; a null element matches a stored null.
            if (elements[i] == element || (element != null && element.equals(elements[i]))) {
                return i;
            }
        }
        return -1;
    }

    public Object get(int index) {
        // Only the upper bound is checked here; a negative index fails in the array access itself.
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return elements[index];
    }

    public int size() {
        return count;
    }

    /**
     * Copies the elements into the given array, or into a new one when it is too small.
     */
    public Object[] toArray(Object[] target) {
        // A target longer than count keeps its own values after the copied elements.
        if (target.length < count) {
            target = new Object[count];
        }
        System.arraycopy(elements, 0, target, 0, count);
        return target;
    }

    /**
     * The internal array: the elements, then null.
     */
    public Object[] getTargets() {
        // The array is not copied, and its length is the capacity, not size().
        return elements;
    }
}
