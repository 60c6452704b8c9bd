/*
 * Empty marker interface with no methods of its own.
 */
package com.rallalia.mobappcreator.PhotoComposerModule.Utils;

public interface DiffAtom {
}
