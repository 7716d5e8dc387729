/**
 * Parses a Record array whose count byte sits four bytes past offset[0], then writes the position
 * after the last record back to offset[0]. One count byte allows 0 to 255 records.
 */
public final class RecordArrayReader {
    private Record [] ptr_inds;
    
    public RecordArrayReader( final byte[] data, final int[] offset )
    {
        int u_off = offset[ 0 ];
        
        // skip the four header bytes
        u_off++;
        u_off++;
        
        u_off++;
        u_off++;
        
        ptr_inds = new Record[ data[ u_off++ ] & 0xff ];
                
        for ( int i = 0; i < ptr_inds.length; i++ )
        {
                int[] wrapper_0 = { u_off };

                ptr_inds[ i ] = new Record( data, wrapper_0 );

                // Each Record moves its own cursor, and copying it back chains the records end to
                // end.
                u_off = wrapper_0[ 0 ];
        }
        
        offset[ 0 ] = u_off;
    }    
}
