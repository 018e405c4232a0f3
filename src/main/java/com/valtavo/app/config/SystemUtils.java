/*
 * Holds two helpers: running a root shell command and formatting byte counts as decimal megabytes
 * or gigabytes.
 */
package com.valtavo.app.config;

import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class SystemUtils {
	private final static AtomicInteger requestCounter = new AtomicInteger(1);


    /**
     * Returns true only when the su process exits with code 0; start failures, interrupts and
     * nonzero exits all yield false.
     */
    public static boolean runSuCommand(String command)
    {
        ProcessBuilder suCommand = new ProcessBuilder("su", "-c", command);
        try
        {
            Process process = suCommand.start();
            if (process.waitFor()==0)
            {
                return true;
            }
        }
        catch (InterruptedException e)
        {
            VpnStatus.logException("SU command",e);
        } catch (IOException e) {
            VpnStatus.logException("SU command", e);
        }
        return false;
    }

    public static String formatBytes(long data)
    {
        float res;
        // Uses decimal units: below 1,000,000,000 bytes, including negative values, the Mb branch
        // applies; for example, 1,234,567 gives 1.234567 and "1.2Mb".
        if(data <1000000000)
        {
            res= data/1000000f;
            res = res*10.f/10.f;
            return new DecimalFormat("#.#").format(res) + "Mb";
        }else {
            res = data / 1000000000f;
            // Rounds to one decimal before formatting; for example, 2,560,000,000 gives 2.56, then
            // round(25.6) = 26, then "2.6Gb".
            res = Math.round(res*10)/10f;
            return new DecimalFormat("#.#").format(res) + "Gb";
        }
    }
}
