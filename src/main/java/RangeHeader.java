/**
 * Reads six bytes at offset[0]: two raw bytes kept as they are, then start and end as signed
 * big-endian shorts. It then moves offset[0] on by six.
 */
public final class RangeHeader {
    byte bytes[];
    short start;
    short end;
    
    public RangeHeader( final byte[] data, final int[] offset )
    {
        int u_off = offset[ 0 ];
        
        bytes = new byte[] { data[u_off++], data[u_off++] };
        start = ( short ) ( ( data[ u_off++ ] << 8 ) | ( data[ u_off++ ] & 0xff ) );
        end = ( short ) ( ( data[ u_off++ ] << 8 ) | ( data[ u_off++ ] & 0xff ) );
        
        offset[ 0 ] = u_off;
    }    
}
