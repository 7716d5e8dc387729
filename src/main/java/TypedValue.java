/**
 * A tagged union holding one value object with a kind from 0 to 4. The kind matches the tag byte
 * ScriptHeader reads for each entry, so readers can test kind before casting.
 */
public final class TypedValue {
    final int    kind;
    final Object value;
    
    private TypedValue( int kind, Object value )
    {
        this.kind = kind;
        this.value = value;
    }

    public TypedValue( ValuePack value_pack )
    {
        this( 0 , value_pack );
    }

    public TypedValue( SoundLoad load_sound )
    {
        this( 1 , load_sound );
    }

    public TypedValue( StringsLoad load_strings )
    {
        this( 2, load_strings );
    }

    public TypedValue( DataLoad load_data )
    {
        this( 3, load_data );
    }

    public TypedValue( HeaderContainer header_container )
    {
        this( 4, header_container );
    }
}
