package unnamed;

/*
 * Request-body frame, undone by IoUtils.findOffset: lead + payload + u16 check (sum of the
 * payload bytes, big-endian). The lead is the u16 payload length when below 0xFFFF (findOffset
 * gives 4), else 0xFF 0xFF, the int length and 2 zero bytes (findOffset gives 10).
 */
public final class Codec {

    public static byte[] encode(final byte[] payload) {
        int n = payload.length;
        // Exactly 0xFFFF takes the long form, since 0xFF 0xFF marks that form.
        int lead = n < 0xFFFF ? 2 : 8;
        byte[] frame = new byte[lead + n + 2];
        if (lead == 2) {
            frame[0] = (byte) (n >> 8);
            frame[1] = (byte) n;
        } else {
            // frame[6] and frame[7] stay the zero bytes of the new array.
            frame[0] = frame[1] = (byte) 0xFF;
            frame[2] = (byte) (n >> 24);
            frame[3] = (byte) (n >> 16);
            frame[4] = (byte) (n >> 8);
            frame[5] = (byte) n;
        }
        // Only the low 16 bits of the sum are written; e.g. a sum of 0x10203 goes out as 0x02
        // 0x03.
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += payload[i] & 0xFF;
        }
        System.arraycopy(payload, 0, frame, lead, n);
        frame[lead + n] = (byte) (sum >> 8);
        frame[lead + n + 1] = (byte) sum;
        return frame;
    }
}
