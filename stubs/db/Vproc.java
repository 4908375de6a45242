// Stand-in for the database's vproc, the host this project does not rebuild: it writes one command
// into an exec file, posts its event, waits for the answer and prints it.
package db;

import com.pribedex.fnc.ErrorCode;
import com.pribedex.fnc.OperationCode;
import com.pribedex.fnc.SecCmdStat;
import com.pribedex.fnc.UdfType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import static com.pribedex.fnc.UDFParmPassMem.*;

public class Vproc {
    private static final List<String> HEADER = Arrays.asList("flags", "prfgrp", "abtdiag", "subclass", "vtype",
            "host", "session", "phase", "sqlstate", "slot");
    private static final List<String> OPS = Arrays.asList("null", "init", "meta", "call", "release", "abort");

    // Vproc FILE [name=value ...] null | init | start | meta TYPES | call UDFTYPE JAR CLASS METHOD ARGTYPES
    // RESULTTYPES ARG... | release JAR | app FACTORYCLASS [TEXT] | abort
    public static void main(String[] args) throws Exception {
        System.out.println(run(args));
    }

    public static String run(String... args) throws Exception {
        ByteBuffer b;
        try (FileChannel ch = FileChannel.open(Paths.get(args[0]), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            b = ch.map(FileChannel.MapMode.READ_WRITE, 0, SIZE).order(ByteOrder.LITTLE_ENDIAN);
        }
        for (int off = FLAGS; off < EVENT; off += 4) {
            b.putInt(off, 0);
        }
        int i = 1;
        boolean sqlstateSet = false;
        while (args[i].contains("=")) {
            String[] field = args[i++].split("=");
            sqlstateSet |= field[0].equals("sqlstate");
            b.putInt(FLAGS + 4 * HEADER.indexOf(field[0]), Integer.parseInt(field[1]));
        }
        String op = args[i++];
        UdfType type = UdfType.MgcTTUDFScalar;
        String resultTypes = "";
        ByteBuffer in = at(b, INPUT);
        if (op.equals("meta")) {
            putStr(at(b, META), args[i]);
        } else if (op.equals("release")) {
            putStr(in, args[i]);
        } else if (op.equals("app")) {
            op = "call";
            resultTypes = "S";
            for (; i < args.length; i++) {
                putStr(in, args[i]);
            }
        } else if (op.equals("call")) {
            type = UdfType.valueOf(args[i]);
            for (int k = 1; k <= 4; k++) {
                putStr(in, args[i + k]);
            }
            resultTypes = args[i + 5];
            int a = i + 6;
            for (char t : args[i + 4].toCharArray()) {
                if (t == 'I') {
                    in.putInt(Integer.parseInt(args[a++]));
                } else if (Character.isUpperCase(t)) {
                    putStr(in, args[a++]);
                }
            }
        }
        boolean aggr = type == UdfType.MgcTTUDFAggr;
        if (!sqlstateSet) {
            b.putInt(SQLSTATE, aggr ? 1088 : 1024);
        }
        b.putInt(INLEN, in.position() - INPUT);
        b.putInt(OUTLEN, 0);
        b.putInt(RET, 0);
        b.putInt(OP, op.equals("start") ? OperationCode.UDF_OP_INIT.ordinal() : OPS.indexOf(op));
        b.putInt(UDFTYPE, type.ordinal());
        INT.setVolatile(b, RESP, 0);
        INT.setVolatile(b, STAT, SecCmdStat.SEC_REQ.ordinal());
        INT.setVolatile(b, REQ, 1);
        long end = System.currentTimeMillis() + 10000;
        while ((int) INT.getVolatile(b, RESP) == 0 && (int) INT.getVolatile(b, STAT) != SecCmdStat.SEC_FAIL.ordinal()) {
            if (System.currentTimeMillis() > end) {
                return "no answer";
            }
            Thread.sleep(1);
        }
        if ((int) INT.getVolatile(b, STAT) == SecCmdStat.SEC_FAIL.ordinal() || b.getInt(RET) != 0) {
            return "FAIL " + ErrorCode.Return.values()[b.getInt(RET)];
        }
        int length = b.getInt(OUTLEN);
        int sqlstate = b.getInt(SQLSTATE) - (aggr ? 64 : 0);
        ByteBuffer out = at(b, OUTPUT);
        out.limit(OUTPUT + length);
        if (length > sqlstate) {
            byte[] state = new byte[5];
            b.get(OUTPUT + sqlstate, state);
            String answer = "SQLSTATE " + new String(state, StandardCharsets.UTF_8);
            if (answer.endsWith("39001")) {
                out.position(OUTPUT + sqlstate + 8);
                answer += " " + getStr(out);
            }
            return answer;
        }
        StringBuilder sb = new StringBuilder();
        while (!resultTypes.isEmpty() && out.hasRemaining()) {
            for (char t : resultTypes.toCharArray()) {
                sb.append(' ').append(Character.toUpperCase(t) == 'I' ? String.valueOf(out.getInt()) : getStr(out));
            }
        }
        return sb.length() == 0 ? "OK" : sb.substring(1);
    }

    private static ByteBuffer at(ByteBuffer b, int offset) {
        ByteBuffer d = b.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        d.position(offset);
        return d;
    }

    private static void putStr(ByteBuffer b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.putInt(bytes.length).put(bytes);
    }
}
