/*
 * Holds a fixed table of 32 header words filled in the constructor, plus two constant index values
 * exposed through getters. Nothing in the class changes the table or the constants after
 * construction.
 */
package syrelio.sdk;

/**
 * SyreLio API header
 */
class SyreLioAPI_Header {
    public int[] header;


    SyreLioAPI_Header()
    {
       // Each comment gives the byte range a word covers when the words are laid out four bytes
       // apiece from offset 0, so entry i spans bytes 4i to 4i+3.
       header =  new int[] {
                0xFFFFA5A5, 			//[0..3]
                0xFFFFA5A5, 			//[4..7]
                0xFFFFA5A5, 			//[8..11]
                0xFFFFA5D5, 			//[12..15]
                0x00000002, 			//[16..19]
                0x00000000, 			//[20..23]
                0x00000000, 			//[24..27]
                0x00000000, 			//[28..31]
                0x00000000, 			//[32..35]
                0x00000120, 			//[36..39] 	288
                0x00000180, 			//[40..43] 	384
                0x00000120, 			//[44..47] 	288
                0x00000180, 			//[48..51] 	384
                0x00000019, 			//[52..55]
                0x00000000, 			//[56..59]
                0x00000000, 			//[60..63]
                0x0000075C, 			//[64..67]
                0x00000B85, 			//[68..71]
                0x000005F4, 			//[72..75]
                0x00000800, 			//[76..79]
                0x00000B85, 			//[80..83]
                0x00000B85, 			//[84..87]
                0x00000000, 			//[88..91]
                0x00000570, 			//[92..95]
                0x00000B85, 			//[96..99]
                0x00000040, 			//[100..103]
                0x00000000, 			//[104..107]
                0x00000000, 			//[108..111]
                0x00000050, 			//[112..115]
                0x00000003, 			//[116..119]
                0x00000000, 			//[120..123]
                0x00000FFF, 			//[124..127]
        };
    }

    /**
     * Returns the fixed field cHEADER_SIZE; it is not computed from the header array.
     */
    public int GetHeaderSize_Index()
    {
        return cHEADER_SIZE;
    }


    public int GetControl_Index()
    {
        return cCONTROL;
    }

    /**
     * Field initializers run before the constructor body, so both values are set once an instance
     * exists.
     */
    private int cCONTROL = 0x04;
    private int cHEADER_SIZE = 0x19;
}
