/*
 * Byte-level helpers for H.264 Annex B frames: start-code detection, reading the NAL unit type,
 * and 4-byte little-endian int conversion.
 */
package com.hpplay.sdk.source.cloud.mirror.youme;

public class CodecUtils {

     /**
      * NAL unit type codes in the range returned by getFrameType; CloudMirrorImpl compares frames
      * against NAL_SPS and NAL_SLICE_IDR.
      */
     public static final int NAL_SLICE         = 1;
    /* 1: coded slice of a non-IDR picture slice_layer_without_partitioning_rbsp( ) */
    public static final int NAL_SLICE_DPA     = 2;
    /* 2: coded slice data partition A slice_data_partition_a_layer_rbsp( ) */
    public static final int NAL_SLICE_DPB     = 3;
    /* 3: coded slice data partition B slice_data_partition_b_layer_rbsp( ) */
    public static final int NAL_SLICE_DPC     = 4;
    /* 4: coded slice data partition C slice_data_partition_c_layer_rbsp( ) */
    public static final int NAL_SLICE_IDR     = 5;
    /* ref_idc != 0 */
    public static final int NAL_SEI           = 6;
    /* ref_idc == 0 */
    public static final int NAL_SPS           = 7;
    /* ref_idc != 0 */
    public static final int NAL_PPS           = 8;
    /* ref_idc != 0 */
    public static final int NAL_AUD           = 9;
    /* ref_idc == 0 for 6,9,10,11,12 */
    public static final int NAL_FILLER        = 12;
    /* ref_idc == 0 */

    public static int isHead(byte[] src, int offset) {
        // Returns the start-code length at offset: 4 for 00 00 00 01, 3 for 00 00 01, otherwise
        // -1. It can read up to offset+3, so the array needs that many bytes.
        if (src[offset] == 0 && src[offset + 1] == 0 && src[offset + 2] == 0 && src[offset + 3] == 1) {
            return 4;
        } else if (src[offset] == 0 && src[offset + 1] == 0 && src[offset + 2] == 1) {
            return 3;
        }
        return -1;
    }

    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        // Little-endian order: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}.
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);
        return src;
    }

    public static int bytesToInt(byte[] src) {
        // Inverse of intToBytes; masking with 0xFF stops sign extension, so a byte 0xFF
        // contributes 255, not -1.
        return (src[0] & 0xFF)
                | ((src[1] & 0xFF) << 8)
                | ((src[2] & 0xFF) << 16)
                | ((src[3] & 0xFF) << 24);
    }

    public static int getFrameType(byte[] frame) {
        int offset;
        // Only byte 2 decides: 01 means a 3-byte start code, and anything else is taken as 4
        // bytes. The type is the low five bits of the next byte, e.g. 0x67 & 0x1f = 7 (SPS).
        if(frame[2] == 0x01){ //00 00 01
            offset = 3;
        }else{ //00 00 00 01
            offset = 4;
        }
        return frame[offset] & 0x1f;
    }

    private static boolean isVideoFrameHeadType(byte head) {
        // Matches header bytes 0x65 (type 5, IDR) and 0x41 or 0x61 (both type 1, non-IDR slice).
        return (head == 0x65 || head == 0x61 || head == 0x41);
    }
}
