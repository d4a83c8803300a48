// Stand-in for the compiler's enum switch table: the index of an enum constant is its ordinal.
package enums;

public final class EnumIndex {
    private EnumIndex() {}

    public static int ordinalOf(Enum<?> value) {
        return value.ordinal();
    }
}
