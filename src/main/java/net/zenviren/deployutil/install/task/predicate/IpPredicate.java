/*
 * Decides whether the current host matches IP conditions taken from item parameter lines, by
 * searching the text output of "ip a". The conditions form an OR of ANDs: the host matches when
 * every value of at least one AndPredicate appears in that output. The command output is cached in
 * a static field for the whole process, and each instance caches its result after the first
 * isMatch call. On other systems the output is an empty string, so any non-empty condition fails.
 */
package net.zenviren.deployutil.install.task.predicate;

import java.util.ArrayList;
import java.util.List;

import net.zenviren.deployutil.install.task.AbstractTask;
import net.zenviren.deployutil.log.Logger;
import net.zenviren.deployutil.log.LoggerFactory;
import net.zenviren.deployutil.util.RunCmdUtil;

public class IpPredicate {
    private final static Logger log = LoggerFactory.getLogger(IpPredicate.class);

    private List<AndPredicate> orList = new ArrayList<>();
    /**
     * Stays null until isMatch first computes it.
     */
    private Boolean result = null;

    /**
     * Shared by all instances, so the command runs at most once.
     */
    private static String ipResponse = null;

    public static String getIpResponse() {
        if(ipResponse==null) {
            if(AbstractTask.isLinuxOS()) {
                ipResponse = RunCmdUtil.exec("ip a", null, false);
            } else {
                log.error("IpPredicate暂不支持当前操作系统！");
                ipResponse = "";
            }
        }
        return ipResponse;
    }

    /*
     * Each "--predicate.ip=..." line is one alternative; the values after '=' are
     * separated by '&' and must all appear in the "ip a" output.
     */
    public static IpPredicate parse(List<String> lineList) {
        IpPredicate ipp = new IpPredicate();
        for (String line : lineList) {
            line = line.trim();
            if(line.startsWith("--predicate.ip")) {
                AndPredicate ap = new AndPredicate();
                int i=line.indexOf("=");
                if(i!=-1) {
                    String v1=line.substring(i+1).trim();
                    String[] varr = v1.split("&");
                    for(String v2 : varr) {
                        v2 = v2.trim();
                        if(v2.length()>0) {
                            ap.valueList.add(v2);
                        }
                    }
                }
                if(ap.valueList.size()>0) {
                    ipp.orList.add(ap);
                }
            }
        }
        return ipp;
    }

    public boolean isMatch() {
        if(result==null) {
            if(!orList.isEmpty()) {
                String resp = getIpResponse();
                for (AndPredicate andp : orList) {
                    boolean b = true;
                    for (String v : andp.valueList) {
                        if(!resp.contains(v)) {
                            b = false;
                            break;
                        }
                    }
                    if(b) {
                        result = true;
                        break;
                    }
                }
            } else {
                result = true;
            }
            // Reached when no alternative matched, so the result is false.
            if(result==null) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IpPredicate{");
        sb.append("orList=").append(orList);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Holds the trimmed, non-empty values of one "--predicate.ip" line.
     */
    private static class AndPredicate {
        List<String> valueList = new ArrayList<>();

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("AndPredicate{");
            sb.append("valueList=").append(valueList);
            sb.append('}');
            return sb.toString();
        }
    }
}
