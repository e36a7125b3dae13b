package ru.vallera.pos.operdaymessanger.message;

/**
 * A messenger event that hands itself to the matching visit method.
 */
public interface RequestVisitorInterface {

    /**
     * Implementations call visitor.visit(this), so the overload is picked by their own type.
     */
    void acceptVisitor(RequestVisitor visitor);
}
