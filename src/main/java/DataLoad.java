// script entry: a resource id
public final class DataLoad {
    int id;

    public DataLoad(byte[] data, int[] offset) {
        id = MenuModel.readInt(data, offset[0]);
        offset[0] += 4;
    }
}
