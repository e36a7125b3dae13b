/*
 * Receiving side of a double dispatch: each cash message's acceptVisitor calls the overload for
 * its own class, so handlers need no casts.
 */
package ru.vallera.pos.operdaymessanger.message;

import ru.vallera.pos.operdaymessanger.message.cash.BarcodeNotFound;
import ru.vallera.pos.operdaymessanger.message.cash.LogOutDate;
import ru.vallera.pos.operdaymessanger.message.cash.ToRepair;

/**
 * Handles each kind of cash messenger event.
 */
public interface RequestVisitor {

    void visit(BarcodeNotFound barcodeNotFound);

    void visit(LogOutDate logOutDate);

    void visit(ToRepair toRepair);
}
