/**
 * Reads a script resource by id: four big-endian 32-bit words, then a 16-bit entry count, then
 * that many entries, each a tag byte followed by its data. Each entry is parsed by the class the
 * tag selects and wrapped in a TypedValue whose kind equals the tag. Parsers share the byte array
 * and report where they stopped through a one-element cursor, so entries must be read in order.
 */
public final class ScriptHeader
{
    int        firstWord;
    int        secondWord;
    TypedValue[ ] values;
    final int thirdWord;
    final int      fourthWord;
    

    public ScriptHeader( int id, ScriptLoader loader )
    {
        int count = 0;
        byte[] bytes = Resources.loadData( id );
        int offset = 0;
        // ++offset - 1 yields the current position and then moves on, so each term reads the next
        // byte; the first byte's sign bits shift out, so it needs no mask.
        firstWord = bytes[ ++offset - 1 ] << 24 | ( bytes[ ++offset - 1 ] & 0xff ) << 16 | ( bytes[ ++offset - 1 ] & 0xff ) << 8
                | ( bytes[ ++offset - 1 ] & 0xff );
        secondWord = bytes[ ++offset - 1 ] << 24 | ( bytes[ ++offset - 1 ] & 0xff ) << 16 | ( bytes[ ++offset - 1 ] & 0xff ) << 8
                | bytes[ ++offset - 1 ] & 0xff;
        thirdWord = bytes[ ++offset - 1 ] << 24 | ( bytes[ ++offset - 1 ] & 0xff ) << 16 | ( bytes[ ++offset - 1 ] & 0xff ) << 8
                | bytes[ ++offset - 1 ] & 0xff;
        fourthWord = bytes[ ++offset - 1 ] << 24 | ( bytes[ ++offset - 1 ] & 0xff ) << 16 | ( bytes[ ++offset - 1 ] & 0xff ) << 8
                | ( bytes[ ++offset - 1 ] & 0xff );
        // Big-endian count; bytes 01 02 give 258 entries.
        values = new TypedValue[ ( bytes[ ++offset - 1 ] << 8 ) | bytes[ ++offset - 1 ] & 0xff ];
        TypedValue[ ] entries = values;
        int slot = 0;
        while ( count < entries.length )
        {
            TypedValue value = null;
            int kind = bytes[ offset++ ] & 0xff;
            int[ ] cursor = { offset };
            switch ( kind )
            {
            case 0:
                value = new TypedValue( new ValuePack( bytes, cursor ) );
                break;
            case 1:
                value = new TypedValue( new SoundLoad( bytes, cursor ) );
                break;
            case 2:
                value = new TypedValue( new StringsLoad( bytes, cursor ) );
                break;
            case 3:
                value = new TypedValue( new DataLoad( bytes, cursor ) );
                break;
            case 4:
                value = new TypedValue( new HeaderContainer( bytes, cursor ) );
                break;
            }
            entries[ slot++ ] = value;
            // Resuming at the cursor keeps the next tag byte right after the entry just parsed.
            offset = cursor[ 0 ];
            count++;
        }
    }
}
