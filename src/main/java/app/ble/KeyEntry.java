/*
 * Immutable value holding a key's alias, label and kind, with equality and hashing over all three
 * fields.
 */
package app.ble;

public class KeyEntry {

    private final String alias;

    private final String label;

    private final KeyTypes.Kind kind;

    public KeyEntry(String alias, String label, KeyTypes.Kind kind) {
        this.alias = alias;
        this.label = label;
        this.kind = kind;
    }

    public KeyTypes.Kind getKind() {
        return kind;
    }

    public String getLabel() {
        return label;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyEntry keyEntry = (KeyEntry) o;

        // A null field equals only a null field. kind is compared by reference with !=.
        if (alias != null ? !alias.equals(keyEntry.alias) : keyEntry.alias != null) return false;
        if (kind != keyEntry.kind) return false;
        return !(label != null ? !label.equals(keyEntry.label) : keyEntry.label != null);

    }

    @Override
    public int hashCode() {
        // Uses a 31-multiplier hash over alias, label and kind, with null counted as 0. For
        // example, alias "a" (hash 97) with null label and kind gives 97*31*31 = 93217.
        int result = alias != null ? alias.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        return result;
    }
}
