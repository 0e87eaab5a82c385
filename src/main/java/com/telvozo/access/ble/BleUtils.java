/*
 * Static, stateless helpers for raw BLE data: parsing service UUIDs from an advertising record,
 * turning hex text into bytes, and checking for printable ASCII.
 */
package com.telvozo.access.ble;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *  蓝牙开锁工具类
 */
public class BleUtils {
    private static final String TAG = "BleUtils";

    /**
     * 解析广播数据中的Service的UUID
     *
     * @param data 广播数据
     * @return UUID列表
     */
    public static List<UUID> parseServiceUuids(byte[] data) {
        // Returns whatever UUIDs were parsed so far even on malformed input, since the outer try
        // catches and prints any exception, including one from a null array.
        List<UUID> uuids = new ArrayList<>();
        try {
            int index = 0;
            // 直到剩余字节不满足一个单元的长度
            while (index < data.length - 2) {
                // 长度
                int length = data[index++];
                // 一个单元结束
                if (length == 0) {
                    break;
                }

                // 一个单元的类型
                int type = data[index++];
                // Each record is a length byte, a type byte, then length - 1 data bytes, because
                // the length counts the type byte. A length of 0 ends parsing.
                switch (type) {
                    // 16位的UUID
                    case 0x02:
                    case 0x03:
                        // 低字节优先
                        while (length > 1) {
                            // Two data bytes are read low byte first, and the length drops by 2
                            // per pass. Length 5 (the type byte plus four data bytes) yields two
                            // UUIDs as 5 goes to 3 and then 1. Each value is placed in the
                            // Bluetooth base UUID, so bytes 0D 18 give
                            // 0000180d-0000-1000-8000-00805f9b34fb.
                            int uuid16 = data[index++];
                            uuid16 += (data[index++] << 8);
                            length -= 2;
                            uuids.add(UUID.fromString(String.format(
                                    "%08x-0000-1000-8000-00805f9b34fb", uuid16)));
                        }
                        break;
                    // 直接跳过一个单元长度，数据中占（长度字节 + 类型字节）相交与Length字节长
                    case 0x04:
                    case 0x05:
                        // The type byte is already consumed, so skipping length - 1 lands on the
                        // next record's length byte; for length 3 it skips 2 bytes.
                        index += (length - 1);
                        break;
                    // 128位的UUID
                    case 0x06:
                    case 0x07:
                        // 低字节优先
                        while (length >= 16) {
                            try {
                                // index++ here plus index += 15 in finally moves 16 bytes per
                                // UUID. The finally also runs when the slice is out of range, so
                                // the loop still advances. Length 17 reads one UUID and leaves 1.
                                ByteBuffer buffer = ByteBuffer.wrap(data, index++,
                                        16).order(ByteOrder.LITTLE_ENDIAN);
                                long mostSigBits = buffer.getLong();
                                long leastSigBits = buffer.getLong();
                                uuids.add(new UUID(leastSigBits,
                                        mostSigBits));
                            } catch (IndexOutOfBoundsException e) {
                                Log.e(TAG, e.toString());
                                continue;
                            } finally {
                                // 索引偏移一个UUID长度
                                index += 15;
                                length -= 16;
                            }
                        }
                        break;
                    default:
                        index += (length - 1);
                        break;
                }
            }
            // 输出UUID
            for (UUID uuid : uuids) {
                Log.i(TAG, uuid.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return uuids;
    }

    /**
     * 将十六进制字符串转为byte数组
     *
     * @param string 字符串
     * @return byte数组
     */
    public static byte[] hexStringToBytes(String string) {
        // 过滤空格
        string = string.replace(" ", "");
        // 长度
        int length = string.length();
        byte[] bytes;
        // 0x　0X格式字节　四个字符对应一个字节
        if (string.startsWith("0x") || string.startsWith("0X")) {
            // In the 0x form every byte takes four characters, so 0x120x34 has length 8 and
            // Integer.decode gives two bytes, 18 and 52. Any other length returns null.
            if (length % 4 != 0) {
                return null;
            }
            bytes = new byte[length / 4];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = Integer.decode(string.substring(4 * i, 4 * (i + 1)))
                        .byteValue();
            }
        } else {
            // FFE0格式字节　两个字符相交与一个字节
            if (length <= 0 || length % 2 != 0) {
                return null;
            }

            bytes = new byte[length / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(string.substring(2 * i, 2 * (i + 1)),
                        16);
            }
        }
        return bytes;
    }

    /**
     * 是否可打打印字符
     * @param bytes 字节数组
     * @return 全部可打印返回true
     */
    public static boolean isPrintable(byte[] bytes) {
        // Printable means ASCII 0x20 to 0x7E inclusive; an empty array returns true.
        for (byte b : bytes) {
            if(b < 0x20 || b > 0x7E) {
                return false;
            }
        }
        return true;
    }
}
