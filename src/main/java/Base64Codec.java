/*
 * Converts bytes to Base64 text and back, writing all output to an OutputStream. The constructor
 * fills decodingTable from encodingTable, so decoding relies on construction having run.
 * encodeBlock writes four characters for each three input bytes and pads the tail. decodeBlock and
 * decodeString skip whitespace, decode every group except the last four significant characters,
 * then pass those four to writeFinalGroup, whose padding checks decide how many bytes they yield.
 * Each method returns the number of bytes or characters it wrote.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * a Base64 converter.
 */
public class Base64Codec implements Encoder
{
    /**
     * Index is the 6-bit value 0..63, entry is its character: A-Z, a-z, 0-9, '+', '/'.
     */
    public final byte    encodingTable[] =
    {
        (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G',
        (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N',
        (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U',
        (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z',
        (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g',
        (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
        (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u',
        (byte)'v', (byte)'w', (byte)'x', (byte)'y', (byte)'z',
        (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6',
        (byte)'7', (byte)'8', (byte)'9',
        (byte)'+', (byte)'/'
    };

    /**
     * Public and mutable; encodeBlock writes this value and writeFinalGroup compares against it,
     * so a change affects both directions.
     */
    public  byte padding = (byte)'=';

    /*
     * set up the decoding table.
     */
    public final byte    decodingTable[] = new byte[128];

    /**
     * Inverts encodingTable, so decodingTable['a'] (97) becomes 26; characters outside the
     * alphabet keep the default 0.
     */
    public void buildDecodeTable()
    {
        for (int i = 0; i < encodingTable.length; i++)
        {
            decodingTable[encodingTable[i]] = (byte)i;
        }
    }
    /**
     * create a Base64 encoder.
     */
    public Base64Codec()
    {
        // Must run before any decode call, since the decoders read only decodingTable.
        buildDecodeTable();
    }

    /**
     * encode the input data producing base 64 encoded output.
     *
     * @return the number of bytes written.
     */
    public int encodeBlock(byte[] in, int inOff, int length, OutputStream out) throws IOException
    {
        int i = 0;
        int b1, b2, b3;

        // i is the leftover byte count (0..2) and d the largest multiple of three; length 7 gives
        // i = 1, d = 6, so two full groups.
        i = length % 3;
        int d = length - i;
        for (int k = inOff; k < inOff + d; k += 3)
        {
            // Masking with 0xFF reads bytes as unsigned, so the right shifts bring in no sign
            // bits.
            b1 = in[k] & 0xFF;
            b2 = in[k + 1] & 0xFF;
            b3 = in[k + 2] & 0xFF;

            // The 24 bits split into four 6-bit indexes: "Man" (77, 97, 110) gives 19, 22, 5, 46,
            // written as "TWFu".
            out.write(encodingTable[(b1 >>> 2) & 0x3F]);
            out.write(encodingTable[((b1 << 4) | (b2 >>> 4)) & 0x3F]);
            out.write(encodingTable[((b2 << 2) | (b3 >>> 6)) & 0x3F]);
            out.write(encodingTable[b3 & 0x3F]);
        }
        // process the tail end.

        int    b3_
            ,b2_
            ,b1_;

        switch (i)
        {
        case 0: // nothing left to do
            break;
        // One leftover byte gives two characters and two pads; byte 77 gives 19 and (77 << 4) &
        // 0x3F = 16, so "TQ==".
        case 1:
            b1_ = in[inOff + d] & 0xFF;
            b2_ = (b1_ >>> 2) & 0x3F;
            b3_ = (b1_ << 4) & 0x3F;

            out.write(encodingTable[b2_]);
            out.write(encodingTable[b3_]);

            out.write(padding);
            out.write(padding);
            break;
        // Two leftover bytes give three characters and one pad; b1 is reused here for the second
        // byte.
        case 2:
            b1_ = in[inOff + d] & 0xFF;
            b1 = in[inOff + d + 1] & 0xFF;

            b2_ = (b1_ >>> 2) & 0x3F;
            b3_ = ((b1_ << 4) | (b1 >>> 4)) & 0x3F;
            b1_ = (b1 << 2) & 0x3F;

            out.write(encodingTable[b2_]);
            out.write(encodingTable[b3_]);
            out.write(encodingTable[b1_]);

            out.write(padding);
            break;
        default:
            break;
        }

        // Counts characters: length 7 gives 2 * 4 + 4 = 12.
        return (d / 3) * 4 + ((i == 0) ? 0 : 4);
    }

    private boolean isWhitespace(char ch) {
        return ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ';
    }

    public int decodeBlock(byte[] in, int inOff, int length, OutputStream out) throws IOException
    {
        byte    b1, b2, b3, b4;
        int outLen = 0;

        int    end = inOff + length;

        // Trailing whitespace is trimmed first so the last four remaining bytes are the final
        // group.
        while (end > inOff && isWhitespace((char)in[end - 1]))
        {
             end--;
        }

        int i = inOff;
        // The loop stops before the final group, which writeFinalGroup handles separately.
        int finish = end - 4;

        i = skipWhitespace(in, i, finish);
        while (i < finish)
        {
            b1 = decodingTable[in[i++]];

            i = skipWhitespace(in, i, finish);
            b2 = decodingTable[in[i++]];

            i = skipWhitespace(in, i, finish);
            b3 = decodingTable[in[i++]];

            i = skipWhitespace(in, i, finish);
            b4 = decodingTable[in[i++]];

            // Values 19, 22, 5, 46 rebuild 77, 97, 110; OutputStream.write keeps only the low 8
            // bits of each int.
            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            outLen += 3;

            i = skipWhitespace(in, i, finish);
        }

        // The final four bytes are read directly, with no whitespace skipping between them.
        outLen += writeFinalGroup(out, (char)in[end - 4], (char)in[end - 3], (char)in[end - 2], (char)in[end - 1]);

        return outLen;
    }

    /**
     * Returns an index no greater than end, so skipping never enters the final group.
     */
    private int skipWhitespace(byte[] data, int index, int end)
    {
        while (index < end && this.isWhitespace((char)data[index]))
        {
            index++;
        }
        return index;
    }

    public int decodeString(String in, OutputStream out) throws IOException
    {
        // various implementations of base64 say you should ignore whitespace...

        int    finish = in.length();
        while (finish > 0 && this.isWhitespace(in.charAt(finish - 1)))
        {
            finish--;
        }

        int outLen = 0;
        int    i = 0;
        // finish now indexes the first character of the final group.
        finish -= 4;

        i = skipWhitespaceInString(in, i, finish);
        while (i < finish)
        {
            byte    b1 = decodingTable[in.charAt(i++)];

            i = skipWhitespaceInString(in, i, finish);
            byte b2 = decodingTable[in.charAt(i++)];

            i = skipWhitespaceInString(in, i, finish);
            byte b3 = decodingTable[in.charAt(i++)];

            i = skipWhitespaceInString(in, i, finish);
            byte b4 = decodingTable[in.charAt(i++)];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            outLen += 3;

            i = skipWhitespaceInString(in, i, finish);
        }


        outLen += writeFinalGroup(out, in.charAt(finish), in.charAt(finish + 1), in.charAt(finish + 2), in.charAt(finish + 3));

        return outLen;
    }

    /**
     * A third-position pad yields one byte, a fourth-position pad two, otherwise three; "TQ=="
     * yields 77.
     */
    private int writeFinalGroup(OutputStream out, char c1, char c2, char c3, char c4) throws IOException
    {
        int outLen;

        if (c3 == padding)        // 2 bytes
        {
            byte    b1 = decodingTable[c1];
            byte    b2 = decodingTable[c2];

            out.write((b1 << 2) | (b2 >> 4));

            outLen = 1;
        }
        else if (c4 == padding) // 3 bytes
        {
            byte    b1 = decodingTable[c1];
            byte    b2 = decodingTable[c2];
            byte    b3 = decodingTable[c3];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));

            outLen = 2;
        }
        else // 4 bytes
        {
            byte    b1 = decodingTable[c1];
            byte    b2 = decodingTable[c2];
            byte    b3 = decodingTable[c3];
            byte    b4 = decodingTable[c4];

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            outLen = 3;
        }

        return outLen;
    }

    /**
     * String form of skipWhitespace, with the same bound on end.
     */
    private int skipWhitespaceInString(String data, int index, int end)
    {
        while (index < end && this.isWhitespace(data.charAt(index)))
        {
            index++;
        }
        return index;
    }
}
