// script entry: a resource id
public final class SoundLoad {
    int id;

    public SoundLoad(byte[] data, int[] offset) {
        id = MenuModel.readInt(data, offset[0]);
        offset[0] += 4;
    }
}
