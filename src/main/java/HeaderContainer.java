// script entry: a header and its range
public final class HeaderContainer {
    HeaderReader header;
    RangeHeader range;

    public HeaderContainer(byte[] data, int[] offset) {
        // Both readers share one offset array; the header is read before the range.
        header = new HeaderReader(data, offset);
        range = new RangeHeader(data, offset);
    }
}
