/*
 * Collects characters into lines, checks each NMEA sentence that starts with "$GP" against its
 * checksum, and passes GGA, GLL, GSA, GSV and RMC values to the GisInfo handler. Data flows from
 * append into the shared buffer, then through parseLine and parseNmea to one per-sentence parser,
 * which calls the handler. The buffer, index, prevChar and lastChar persist between append calls,
 * so a sentence may arrive in pieces. Numbers are read as scaled integers rather than floating
 * point.
 */
package pl.lorretix.mat.pz2006.nebuchadrezzar.marduk;

public class NmeaParser
{
    /**
     * Terminator characters also count toward this limit, so a CRLF-ended sentence is parsed only
     * when its text is at most 77 characters.
     */
    private static final int MAX_LINE_LENGTH = 80;

    private char[] buffer;
    private char prevChar;
    private char lastChar;
    private int index;
    private GisInfo handler;

    private boolean allowSimpleNewLine;

    public NmeaParser(GisInfo gisInfo)
    {
        handler = gisInfo;
        buffer = new char[MAX_LINE_LENGTH];
        reset();
    }

    public void setFeature(String name, boolean value)
    {
        // Any other feature name is ignored without error.
        if(name.equals("allowSimpleNewLine"))
            allowSimpleNewLine = value;
    }

    public void reset()
    {
        // Runs after every line terminator as well as in the constructor, so the next line starts
        // with an empty buffer and no remembered CR.
        index = 0;
        lastChar = '\0';
        prevChar = '\0';
    }

    public void append(String chars)
    {
        append(chars.toCharArray(), chars.length());
    }

    public void append(char[] chars, int length)
    {
        for(int i = 0; i < length; i++)
        {
            // Holds the number of trailing terminator characters to cut from the buffer, or -1
            // when the line has not ended yet.
            int skip = -1;
            prevChar = lastChar;
            lastChar = chars[i];
            if(index < MAX_LINE_LENGTH) buffer[index++] = chars[i];
            if(prevChar == '\r' && lastChar == '\n') skip = 2;
            // With this feature on, a CR already ends the line and resets the state. The LF that
            // follows then arrives at index 1 with skip 1 and is dropped as an empty line.
            if(allowSimpleNewLine && (lastChar == '\n' || lastChar == '\r')) skip = 1;
            if(skip > 0)
            {
                // A line that reached the buffer limit has lost characters, so it is discarded
                // rather than parsed. The check skip < index drops lines that contain only a
                // terminator.
                if(index < MAX_LINE_LENGTH && skip < index)
                    parseLine(new String(buffer, 0, index - skip));
                reset();
            }
        }
    }

    private void parseLine(String line)
    {
        if(line.startsWith("$GP")) parseNmea(line);
    }

    private void parseNmea(String sentence)
    {
        if(!sentence.startsWith("$GP")) return;
        int coma_pos = sentence.indexOf(',');
        if(coma_pos < 0) return;
        int star_pos = sentence.indexOf('*');
        // Exactly two characters must follow the first '*'. Otherwise the sentence is rejected.
        if(star_pos != sentence.length() - 3) return;
        int d1 = Character.digit(sentence.charAt(star_pos + 1), 16);
        int d2 = Character.digit(sentence.charAt(star_pos + 2), 16);
        if(d1 < 0 || d2 < 0) return;
        int xor = 0;
        // The checksum is the XOR of every character between '$' and '*'. For example, "*4F" must
        // equal 4*16+15 = 79.
        for(int i = 1; i < star_pos; i++)
            xor ^= sentence.charAt(i);
        if(d1 * 16 + d2 != xor) return;
        // For "$GPGGA,..." the command is "GGA". The text starts after the first comma and
        // excludes the checksum.
        String cmd = sentence.substring(3, coma_pos);
        String text = sentence.substring(coma_pos + 1, star_pos);
        if(cmd.equals("GGA")) parseGGA(text);
        else if(cmd.equals("GLL")) parseGLL(text);
        else if(cmd.equals("GSA")) parseGSA(text);
        else if(cmd.equals("GSV")) parseGSV(text);
        else if(cmd.equals("RMC")) parseRMC(text);
    }

    private void parseGGA(String sentence)
    {
        try
        {
            // Every field is parsed before any callback, so a sentence too short for field 8
            // throws, the exception is swallowed, and nothing is reported.
            String[] fields = split(sentence, ',');
            Integer time = parseTime(fields[0]);
            Angle latitude = parseAngle(fields[1], fields[2], 'S', 'N');
            Angle longitude = parseAngle(fields[3], fields[4], 'W', 'E');
            Integer satellites = parseFixed(fields[6], 0);
            // One decimal place is kept, so "0.9" gives 9.
            Integer dilution = parseFixed(fields[7], 1);
            // Precision 0 drops the decimals, so "545.4" gives 545.
            Integer altitude = parseFixed(fields[8], 0);
            if(time != null) handler.time(time);
            // The altitude comes before the position, so the handler can store it with that fix.
            if(altitude != null) handler.altitude(altitude);
            if(latitude != null && longitude != null) handler.position(latitude, longitude);
            if(satellites != null && dilution != null) handler.accuracy(satellites, dilution);
        }
        catch(Exception exc)
        {
        }
    }

    private void parseGLL(String sentence)
    {
        //0 lat, 1  n/s, 2 lon, 3  e/w, 4 hhmmss, 5 A/V; a sentence without 5 reports nothing
        String[] fields = split(sentence, ',');
        // This method has no try block, so this length check is the only thing that protects
        // fields 0 through 5.
        if(fields.length > 5 && fields[5].equals("A"))
        {
            Angle latitude = parseAngle(fields[0], fields[1], 'S', 'N');
            Angle longitude = parseAngle(fields[2], fields[3], 'W', 'E');
            Integer time = parseTime(fields[4]);
            if(latitude != null && longitude != null) handler.position(latitude, longitude);
            if(time != null) handler.time(time);
        }
    }

    private void parseGSA(String sentence)
    {
        try
        {
            String[] fields = split(sentence, ',');
            int satellites = 0;
            // Counts fields 2 through 13 that hold at least one digit and nothing else. Empty
            // fields are not counted.
            for(int i = 2; i <= 13; i++)
            {
                Integer number = parseInteger(fields[i], 1);
                if(number != null) satellites++;
            }
            // Field 15 is read with one decimal. A sentence shorter than 16 fields throws and
            // reports nothing.
            Integer dilution = parseFixed(fields[15], 1);
            if(dilution != null) handler.accuracy(satellites, dilution);
        }
        catch(Exception exc)
        {
        }
    }

    private void parseGSV(String sentence)
    {
        try
        {
            String[] fields = split(sentence, ',');
            // The first three fields are skipped, and an incomplete trailing group is dropped. For
            // example, 18 fields give (18-3)/4 = 3 groups.
            int count = (fields.length - 3) / 4;
            for(int i = 0; i < count; i++)
            {
                Integer number = parseInteger(fields[i * 4 + 3], 1);
                Integer elevation = parseInteger(fields[i * 4 + 4], 1);
                Integer azimuth = parseInteger(fields[i * 4 + 5], 1);
                Integer strength = parseInteger(fields[i * 4 + 6], 1);
                if(number != null && elevation != null && azimuth != null && strength != null)
                    handler.satellite(number, elevation, azimuth, strength);
            }
        }
        catch(Exception exc)
        {
        }
    }

    private void parseRMC(String sentence)
    {
        try
        {
            String[] fields = split(sentence, ',');
            // Only status "A" is reported. Any other status is silently ignored.
            if(fields[1].equals("A"))
            {
                Integer time = parseTime(fields[0]);
                Angle latitude = parseAngle(fields[2], fields[3], 'S', 'N');
                Angle longitude = parseAngle(fields[4], fields[5], 'W', 'E');
                // The date must have at least six digits, so "230394" gives the int 230394.
                Integer date = parseInteger(fields[8], 6);
                if(time != null) handler.time(time);
                if(latitude != null && longitude != null) handler.position(latitude, longitude);
                if(date != null) handler.date(date);
            }
        }
        catch(Exception exc)
        {
        }
    }

    private boolean isDigit(char ch, int radix)
    {
        return Character.digit(ch, radix) != -1;
    }

    /**
     * Returns milliseconds since midnight from hhmmss.sss. For example, "123519.25" gives
     * 12*3600000 + 35*60000 + 19*1000 + 250 = 45319250. An empty field, as before the receiver
     * has the time, gives null.
     */
    private Integer parseTime(String text)
    {
        // This check is needed because parseFixed turns an empty field into 0 instead of null.
        if(text.length() == 0) return null;
        Integer value = parseFixed(text, 3);
        if(value == null) return null;
        int raw = value.intValue();
        value = new Integer(
            raw / 10000000 * 3600000 +
            raw / 100000 % 100 * 60000 +
            raw / 1000 % 100 * 1000 +
            raw % 1000
        );
        return value;
    }

    private Integer parseInteger(String integer, int minSize)
    {
        int result = 0;
        int i;
        for(i = 0; i < integer.length() && isDigit(integer.charAt(i), 10); i++)
            result = result * 10 + (integer.charAt(i) - '0');
        // The result is null unless the whole string consists of digits and has at least minSize
        // of them. Signs and spaces are rejected.
        if(i >= minSize && i >= integer.length()) return new Integer(result);
        else return null;
    }

    /**
     * Returns the number times 10^precision. Extra decimals are truncated, so "12.345" with
     * precision 1 gives 123 and "7" with precision 2 gives 700. Anything other than digits and one
     * dot yields null.
     */
    protected Integer parseFixed(String fixed, int precision)
    {
        int result = 0;
        int p = 0;
        int i;
        for(i = 0; i < fixed.length() && isDigit(fixed.charAt(i), 10); i++)
            result = result * 10 + (fixed.charAt(i) - '0');
        if(i < fixed.length() && fixed.charAt(i) == '.')
        {
            i++;
            while(i < fixed.length() && isDigit(fixed.charAt(i), 10))
            {
                if(p < precision) result = result * 10 + (fixed.charAt(i) - '0');
                i++;
                p++;
            }
        }
        for(; p < precision; p++) result *= 10;
        if(i == fixed.length()) return new Integer(result);
        else return null;
    }

    private Angle parseAngle(String angle, String turn, char minus, char plus)
    {
        int mult = 0;
        // The hemisphere field must be exactly one character. 'S' or 'W' negates the value.
        if(turn.length() != 1) return null;
        if(turn.charAt(0) == minus) mult = -1;
        else if(turn.charAt(0) == plus) mult = +1;
        else return null;
        // The raw field is scaled by 10^5 and signed, so "4807.038" with 'N' gives 480703800.
        Integer i = parseFixed(angle, 5);
        if(i == null) return null;
        else return new Angle(mult * i.intValue());
    }

    private static String[] split(String input, char separator)
    {
        // Empty fields are kept, so "a,,b" gives three parts and an empty input gives one empty
        // part.
        int count = 1;
        for(int i = 0; i < input.length(); i++)
            if(input.charAt(i) == separator) count++;
        String[] result = new String[count];
        int from = 0;
        int index = 0;
        for(int i = 0; i < input.length(); i++)
            if(input.charAt(i) == separator)
            {
                result[index++] = input.substring(from, i);
                from = i + 1;
            }
        result[index] = input.substring(from);
        return result;
    }
}
