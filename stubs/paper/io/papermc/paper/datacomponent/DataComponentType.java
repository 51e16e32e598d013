/* Stand-in for the Paper API (io.papermc.paper.datacomponent.DataComponentType): a data component kind. */
package io.papermc.paper.datacomponent;

public interface DataComponentType {
    /** A component kind that carries a value of type T. */
    interface Valued<T> extends DataComponentType {
    }
}
