package de.quavario.simInfra;

/**
 * Two elements that belong together, e.g. a person and one of its plan legs or activities.
 */
public class DataPair<A, B> {

    private final A firstElement;
    private final B secondElement;

    public DataPair(A firstElement, B secondElement) {
        this.firstElement = firstElement;
        this.secondElement = secondElement;
    }

    public A getFirstElement() {
        return firstElement;
    }

    public B getSecondElement() {
        return secondElement;
    }
}
