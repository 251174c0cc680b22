package app.ble;

public final class DefaultPropertyGroup extends PropertyGroup {

    public DefaultPropertyGroup() {
        super(PropertyType.Kind.DEFAULT);
    }

}
