// script entry: a resource id
public final class ValuePack {
    int id;

    public ValuePack(byte[] data, int[] offset) {
        id = MenuModel.readInt(data, offset[0]);
        offset[0] += 4;
    }
}
