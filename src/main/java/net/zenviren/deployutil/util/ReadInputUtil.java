package net.zenviren.deployutil.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;

public class ReadInputUtil {

    private static final Logger log = LoggerFactory.getLogger(ReadInputUtil.class);

    public enum ReadMsg{YES, ALL, NO, NONE};

    /**
     * When the fixedReadInput system property is non-empty, it answers every prompt without
     * reading stdin. Otherwise one read of at most 256 bytes is decoded and trimmed, and longer
     * input stays for the next read. At end of input the answer is empty.
     */
    public static String readInput(String msg) throws IOException {
        System.out.print(msg);
        String fixedReadInput = System.getProperty("fixedReadInput");
        if (fixedReadInput != null && fixedReadInput.length() > 0){
            System.out.println("");
            return fixedReadInput;
        }
        byte[] buff = new byte[256];
        int len = System.in.read(buff);
        String restr = new String(buff, 0, Math.max(len, 0));
        return restr.trim();
    }

    /**
     * Keeps reading until a read holds only an empty line ('\n' or "\r\n") or input ends. Does not
     * use fixedReadInput. The bytes are decoded together, so a character split between two reads
     * stays whole.
     */
    public static String readMultiInput(String msg) throws IOException {
        System.out.print(msg);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buff = new byte[256];
        while (true){
            int len = System.in.read(buff);
            if (len == -1)
                break;
            String restr = new String(buff, 0, len);
            if (restr.trim().isEmpty())
                break;
            bytes.write(buff, 0, len);
        }
        return bytes.toString().trim();
    }

    /**
     * Matching ignores case. Any unrecognised answer, including an empty one, counts as NO.
     */
    public static ReadMsg readYesOrNo(String msg) throws IOException {
        msg = msg+" [y/n/all/none]: ";
        String str = readInput(msg);
        if ("yes".equalsIgnoreCase(str) || "y".equalsIgnoreCase(str))
            return ReadMsg.YES;
        else if ("all".equalsIgnoreCase(str))
            return ReadMsg.ALL;
        else if ("none".equalsIgnoreCase(str))
            return ReadMsg.NONE;
        else
            return ReadMsg.NO;
    }
}
