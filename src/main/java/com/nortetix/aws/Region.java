/*
 * Lists AWS regions with their code and a readable location, and ranks them by measured HTTP
 * latency. getRegionsByLatency starts one thread per region; each thread times HEAD requests to
 * that region's EC2 endpoint and adds its total to a shared list under a lock. The caller waits
 * until an optional deadline, sorts the totals in ascending order and returns the regions.
 * toString yields the location, while code is the identifier used in endpoints and lookups.
 */
package com.nortetix.aws;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;


public enum Region
{
    usEast1("us-east-1", "Virginia"),
    usEast2("us-east-2", "Ohio"),
    usWest1("us-west-1", "California"),
    usWest2("us-west-2", "Oregon"),
    afSouth1("af-south-1", "Cape Town"),
    apEast1("ap-east-1", "Hong Kong"),
    apSouth1("ap-south-1", "Mumbai"),
    apNortheast1("ap-northeast-1", "Tokyo"),
    apNortheast2("ap-northeast-2", "Seoul"),
    apNortheast3("ap-northeast-3", "Osaka-Local"),
    apSoutheast1("ap-southeast-1", "Singapore"),
    apSoutheast2("ap-southeast-2", "Sydney"),
    caCentral1("ca-central-1", "Toronto"),
    cnNorth1("cn-north-1", "Beijing"),
    cnNorthwest1("cn-northwest-1", "China (Ningxia)"),
    euCentral1("eu-central-1", "Frankfurt"),
    euSouth1("eu-south-1", "Milan"),
    euWest1("eu-west-1", "Ireland"),
    euWest2("eu-west-2", "London"),
    euWest3("eu-west-3", "Paris"),
    meSouth1("me-south-1", "Middle East (Bahrain)"),
    saEast1("sa-east-1", "São Paulo");

    private static final Logger log = Logger.getLogger(Region.class.getName());

    /**
     * Used to build endpoint host names and matched exactly by getRegionByCode.
     */
    public final String code;
    public final String location;


    Region(String code, String location)
    {
        this.code = code;
        this.location = location;
    }

    /**
     * testCount is the number of requests per region; maxWaitTime is a per-test budget in ms,
     * giving an overall deadline of testCount × maxWaitTime, so 3 tests at 2000 ms gives 6000 ms.
     * A null maxWaitTime waits for every thread. Regions where every request failed are left out.
     */
    public static List<Region> getRegionsByLatency(int testCount,
                                                  @Nullable Integer maxWaitTime,
                                                  boolean logResult)
    {
        final Region[] allRegions = Region.values();
        try (DebugTimer dt = new DebugTimer("Starting threads to check ping times to " + allRegions.length + " regions"))
        {
            Long testEndTime = maxWaitTime == null ? null :
                    System.currentTimeMillis() + testCount * maxWaitTime;

            final List<Thread> threads = new ArrayList<>(allRegions.length);
            // Guards times, which all region threads append to concurrently; each entry is
            // {Region, Long total ms}.
            final Object timesLock = new Object();
            final List<Object[]> times = new ArrayList<>(allRegions.length);
            for (final Region region : allRegions)
            {
                Thread thread = new Thread(region + " latency test")
                {
                    @Override
                    public void run()
                    {
                        boolean atLeastOneSuccess = false;
                        long deltas = 0;
                        URL url = IOUtils.toUrl("http://ec2." + region.code + ".amazonaws.com");
                        dt.markTime("Running " + testCount + " latency tests for " + region.code);
                        for (int n = 1; n <= testCount; n++)
                        {
                            long timeBefore = 0;
                            try
                            {
                                URLConnection connection = url.openConnection();

                                ((HttpURLConnection) connection).setRequestMethod("HEAD");

                                // The timing covers connecting and reading the response headers,
                                // since getResponseCode is what makes the connection.
                                timeBefore = System.currentTimeMillis();
                                ((HttpURLConnection) connection).getResponseCode();
                                deltas += (System.currentTimeMillis() - timeBefore);
                                atLeastOneSuccess = true;
                            }
                            catch (IOException e)
                            {

                                log.log(Level.CONFIG, "Failed to connect to region " + region + " for test number " + n, e);
                                // Each failed attempt adds a 10000 ms penalty, so a region with
                                // successes of 100 and 120 ms plus one failure totals 10220 and
                                // sorts behind fully healthy regions.
                                deltas += 10000;
                            }
                        }
                        dt.markTime("Finished latency tests for " + region.code + "; waiting for " +
                                "all threads to end");
                        // A region with no successful request adds no entry, so it is missing from
                        // the result.
                        if (atLeastOneSuccess)
                        {
                            synchronized (timesLock)
                            {
                                times.add(new Object[]{region, deltas});
                            }
                        }
                    }
                };
                threads.add(thread);
                thread.start();
            }
            try
            {
                dt.markTime("Waiting for all threads to complete");
                for (Thread thread : threads)
                {
                    // Each join gets only the time left before the shared deadline; once that has
                    // passed, the remaining threads are interrupted instead of awaited.
                    if (testEndTime == null)
                    {
                        thread.join();
                    }
                    else
                    {
                        long waitAmount = testEndTime - System.currentTimeMillis();
                        if (waitAmount > 0)
                        {
                            thread.join(waitAmount);
                        }
                        else
                        {
                            thread.interrupt();
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                // Clears the interrupt flag; the results gathered so far are still sorted and
                // returned.
                Thread.interrupted();
            }
            dt.markTime("Sorting results of region latency checks");
            synchronized (timesLock)
            {
                // Sorts in ascending order of total time, so the fastest region comes first.
                times.sort((o1, o2) -> (int) ((Long) o1[1] - (Long) o2[1]));
                if (logResult && log.isLoggable(Level.INFO))
                {
                    for (Object[] time : times)
                    {
                        // Logs the average per test, the total divided by testCount.
                        log.info(time[0] + ": " + (Long) time[1] / testCount);
                    }
                }

                List<Region> result = new ArrayList<>(times.size());
                for (Object[] time : times)
                {
                    result.add((Region) time[0]);
                }

                return result;
            }
        }
    }

    /**
     * A null code gives usEast1; an unknown code throws IllegalArgumentException; matching is
     * case-sensitive.
     */
    public static Region getRegionByCode(String code){
        if(code == null){
            return Region.usEast1;
        }

        for(Region region : Region.values()){
            if(code.equals(region.code)){
                return region;
            }
        }
        throw new IllegalArgumentException("No region found for code: " + code);
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the location, so usWest2 prints as "Oregon"; use code or getCode for the identifier.
     */
    public String toString()
    {
        return location;
    }
}
