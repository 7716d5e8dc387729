// element of a RecordArrayReader table: one u16 value
public final class Record {
    short value;

    public Record(byte[] data, int[] offset) {
        int u_off = offset[0];
        value = (short) ((data[u_off++] << 8) | (data[u_off++] & 0xff));
        offset[0] = u_off;
    }
}
