/**
 * Keeps a growable array of references in elements, whose first count slots are live. add doubles
 * the capacity when full, starting from 16. removeAt shifts later elements down one and nulls the
 * freed last slot, and clear nulls every live slot so the references are dropped. indexOf matches
 * by identity, not equals, and getInt expects the slot to hold an Integer.
 */
public final class ObjectList {
    public int count;
    private Object[] elements;

    public ObjectList() {
        this.elements = new Object[16];
    }

    public final void add(final Object element) {
        if (this.count == this.elements.length) {
            final Object[] grown = new Object[this.count * 2];
            System.arraycopy(this.elements, 0, grown, 0, this.count);
            this.elements = grown;
        }
        this.elements[this.count++] = element;
    }

    public final Object get(final int index) {
        return this.elements[index];
    }

    public final int getInt(final int index) {
        return ((Integer)this.elements[index]).intValue();
    }

    public final int indexOf(final Object element) {
        for (int i = 0; i < this.count; ++i) {
            if (this.elements[i] == element) {
                return i;
            }
        }
        return -1;
    }

    public final void clear() {
        for (int i = 0; i < this.count; ++i) {
            this.elements[i] = null;
        }
        this.count = 0;
    }

    public final void copyInto(final Object[] target) {
        System.arraycopy(this.elements, 0, target, 0, this.count);
    }

    public final void removeAt(final int index) {
        System.arraycopy(this.elements, index + 1, this.elements, index, this.count - index - 1);
        this.elements[--this.count] = null;
    }
}
