/*
 * Walks a list and hands out each element's mapValue() instead of the element itself; next throws
 * ClassCastException for an element that is not a MappedRecord, and remove always throws
 * UnsupportedOperationException.
 */
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

final class MappedIterator implements Iterator {

    Iterator delegate;
    final List source;

    MappedIterator(List source) {
        this.source = source;
        delegate = this.source.iterator();
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public Object next() {
        if (hasNext()) {
            return ((MappedRecord) delegate.next()).mapValue();
        }
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
