/**
 * Reads four bytes at offset[0]: two raw bytes, a which byte, and a flag that is true when
 * nonzero. It then moves offset[0] on by four.
 */
public final class HeaderReader {
    byte bytes[];
    byte which;
    boolean is_group;
    
    public HeaderReader( final byte[] data, final int[] offset )
    {
        int u_off = offset[ 0 ];
        
        bytes = new byte[] { data[u_off++], data[u_off++] };
        
        which = data[u_off++];
        is_group = ( data[u_off++] != 0 );
        
        offset[ 0 ] = u_off;
    }    
}
