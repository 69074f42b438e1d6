/*
 * Uploads stored statistic samples in batches of at most MAX_COUNT and deletes each batch locally
 * once it is sent. sendData reads every non-empty stream from the manager and cuts its samples
 * into slices; a slice may fill a batch only partly, so one packet can mix several streams.
 * sendDataPacket sends one batch as a "sendStatisticData" command and then clears what was sent.
 * RunMethod calls sendData, logs any failure, and marks the job completed either way.
 */
package com.lanraria.siteremote.statistic;

import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.ICommandConnection;
import com.lanraria.siteremote.jobs.ISuspendNextJob;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobException;
import com.lanraria.siteremote.jobs.SimpleCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class StatisticDataJob extends Job {
    public static final int MAX_COUNT = 40;
    public static final String Name = "StatsData";
    private static Logger Log = Logger.getLogger("SiteRemote Client:Statistic");
    private StatisticManager statisticManager;

    public StatisticDataJob(StatisticManager manager){
        super(Name);
        if (manager == null){
            throw new IllegalArgumentException("manager is null");
        }
        statisticManager = manager;
    }

    public static void sendData(ICommandConnection connection, StatisticManager manager) throws Exception {
        StreamData[] statData = manager.GetData();
        List<StreamData> filledData = new ArrayList<StreamData>(statData.length);
        int gatheredCount = 0;
        for (StreamData counterData: statData){
            if (counterData.Data.length != 0){
                int counterIndex = 0;
                while(true){
                    if (counterIndex >= counterData.Data.length){
                        break;
                    }
                    // Takes whatever still fits in the current batch. Example: with 30 samples
                    // already gathered and a stream of 25, count is min(10, 25) = 10, so the batch
                    // is sent, and the remaining 15 start the next batch.
                    int count = Math.min(MAX_COUNT - gatheredCount, counterData.Data.length - counterIndex);
                    StreamData d = new StreamData(counterData.StreamDefinition, Arrays.copyOfRange(counterData.Data, counterIndex, counterIndex + count));
                    counterIndex += count;
                    gatheredCount += count;
                    filledData.add(d);
                    if (gatheredCount >= MAX_COUNT){
                        gatheredCount = 0;
                        sendDataPacket(filledData, connection, manager);
                        filledData.clear();

                    }
                }
            }

        }
        // Sends the last partial batch. If the total was an exact multiple of MAX_COUNT,
        // gatheredCount is 0 here and no empty packet goes out.
        if (gatheredCount > 0){
            sendDataPacket(filledData, connection, manager);
            filledData.clear();
        }
    }

    @Override
    protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException, CommandException {
        try {
            // A failure stops at the failing packet. Earlier packets have already been cleared
            // from storage, and unsent samples stay for a later run.
            sendData(connection, statisticManager);
        }catch(Exception ex){
            Log.warn("Failed to send data:" + ex.getMessage(), ex);
        }
        // The progress and Completed state are set even when sending threw, so this job never
        // reports a failure to its caller.
        setProgress(0xffff);
        setState(ExecutionState.Completed);
        return true;
    }

    private static void sendDataPacket( List<StreamData> data, ICommandConnection connection, StatisticManager manager) throws Exception{
        SimpleCommand<List<StreamData>> command = new SimpleCommand<List<StreamData>>("sendStatisticData", 1, data, true, null);
        if (!connection.sendCommand(command)){
            throw new CommandException(command.getName(), "Failed to send");
        }

        for(StreamData streamData:data){
            // Samples arrive in ascending TimeStamp order, so the last element holds the newest
            // sent time, and each stream is cleared up to that time.
            manager.ClearData(streamData.StreamDefinition, streamData.Data[streamData.Data.length - 1].TimeStamp);
        }

    }
}
