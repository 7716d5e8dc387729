// script entry: a resource id
public final class StringsLoad {
    int id;

    public StringsLoad(byte[] data, int[] offset) {
        id = MenuModel.readInt(data, offset[0]);
        // Moves the shared offset past the four-byte id, so the next entry reads after it.
        offset[0] += 4;
    }
}
