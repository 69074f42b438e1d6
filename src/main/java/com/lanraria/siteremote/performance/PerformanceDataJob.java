/*
 * Runs a job that can replace the performance monitor's counter set from an XML "counters"
 * argument, then uploads the monitor's collected samples in batches. readCounters turns the XML
 * into counter definitions, and ExpandDefinition maps monitored-app placeholder instances to
 * tracked app names. RunMethod splits each counter's samples into chunks so that no batch holds
 * more than MAX_COUNT samples in total. sendData sends one batch and then clears the sent samples
 * from the monitor. Errors while collecting or sending are logged, and the job still reports
 * completion.
 */
package com.lanraria.siteremote.performance;

import com.lanraria.siteremote.AppTracker;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.ISuspendNextJob;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobException;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.jobs.SimpleCommand;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.Duration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PerformanceDataJob extends Job
{
    /**
     * Cap on the total number of samples in one batch, summed over all chunks in that batch.
     */
    public static final int MAX_COUNT = 40;

    public static final String Name = "PerformanceDataV2";

    private static Logger Log = Logger.getLogger("SiteRemote Client:PerformanceData");


    private PerformanceMonitor performanceMonitor;
    private AppTracker appTracker;

    public PerformanceDataJob(PerformanceMonitor performanceMonitor, AppTracker appTracker)
    {
        super(Name);

        if (appTracker == null)
            throw new IllegalArgumentException("appTracker is null");

        this.performanceMonitor = performanceMonitor;
        this.appTracker = appTracker;
    }

    @Override
    protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException, CommandException
    {
        String ls_Counters = null;

        if (getArguments().containsKey("counters"))
            ls_Counters = getArguments().get("counters");

        // When the argument is missing or blank, the monitor keeps whatever counters it already
        // had.
        if (StringUtils.isNotBlank(ls_Counters))
        {
            List<CounterDefinition> lk_DefinitionList;

            try
            {
                lk_DefinitionList = readCounters(ls_Counters);
            } catch (Exception ex)
            {
                // A parse failure, including a non-numeric IntervalInMs, fails the job before the
                // monitor's counters are touched.
                throw new JobException("PerformanceData", "Exception parsing performance counters: " + ex.getMessage(), 0, Result.JobException);
            }

            try
            {
                performanceMonitor.setCounters(lk_DefinitionList);
            } catch (Exception ex)
            {
                throw new JobException("PerformanceData", "Exception setting performance counters: " + ex.getMessage(), 0, Result.JobException);
            }
        }

        try
        {
            CounterData[] counterDatas = performanceMonitor.GetCounterData();
            List<CounterData> filledData = new ArrayList<CounterData>(counterDatas.length);

            int gatheredCount = 0;
            for (CounterData counterData : counterDatas)
            {
                // Empty counters are skipped so every chunk has at least one sample, which
                // sendData needs to read its last timestamp.
                if (counterData.Data.length == 0)
                    continue;

                int counterIndex = 0;
                while (counterIndex < counterData.Data.length)
                {
                    // This takes the room left in the batch or the samples left in the counter,
                    // whichever is smaller. For example, with 30 already gathered and 25 samples,
                    // count is min(10, 25) = 10, which fills the batch. The next pass starts from
                    // 0 and takes min(40, 15) = 15. The count is never zero, because the batch is
                    // reset as soon as it reaches MAX_COUNT.
                    int count = Math.min(MAX_COUNT - gatheredCount, counterData.Data.length - counterIndex);

                    CounterData chunk = new CounterData(
                            counterData.CounterDefinition,
                            Arrays.copyOfRange(counterData.Data, counterIndex, counterIndex + count));
                    counterIndex += count;
                    gatheredCount += count;

                    filledData.add(chunk);
                    if (gatheredCount < MAX_COUNT)
                        continue;

                    // The reset happens before sending, and the list is cleared after sending, so
                    // the next chunk starts a fresh batch.
                    gatheredCount = 0;
                    sendData(filledData);
                    filledData.clear();
                }
            }

            // This sends the final partial batch, which holds fewer than MAX_COUNT samples.
            if (gatheredCount > 0)
            {
                sendData(filledData);
                filledData.clear();
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a rejected send, stops the remaining batches for this run.
            // Batches already sent stay sent and cleared.
            Log.warn("Exception:" + ex.getMessage(), ex);
        }

        setProgress(65535);
        setState(ExecutionState.Completed);

        return true;
    }



    private void sendData(List<CounterData> data) throws Exception
    {
        SimpleCommand<List<CounterData>> command =
            new SimpleCommand<List<CounterData>>("sendPerformanceData", 1, data, true, null);

        // Data is cleared from the monitor only after the connection reports a successful send.
        if (!connection.sendCommand(command))
            throw new CommandException(command.getName(), "The performance data were not sent.");

        for (CounterData cnt : data)
        {
            // Each counter is cleared up to the timestamp of the last sample in its chunk.
            performanceMonitor.ClearCounterData(cnt.CounterDefinition, cnt.Data[cnt.Data.length-1].TimeStamp);
        }

    }

    /**
     * Expects a root element whose child elements each carry the Category, Counter, Instance and
     * IntervalInMs attributes. Text and other non-element children are ignored.
     */
    public List<CounterDefinition> readCounters(String source) throws IOException, ParserConfigurationException, SAXException
    {
        DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
        try
        {
            // DOCTYPE declarations are rejected where the parser supports this feature. Otherwise
            // parsing goes on with entity expansion turned off.
            dbfac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored)
        {
            // parser does not support this feature
        }
        dbfac.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = dbfac.newDocumentBuilder();

        InputSource stream = new InputSource(new StringReader(source));

        Document doc = docBuilder.parse(stream);
        Element docElem = doc.getDocumentElement();
        NodeList nodes = docElem.getChildNodes();


        List<CounterDefinition> result = new ArrayList<CounterDefinition>();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element) node;

                String category = e.getAttribute("Category");
                String counter = e.getAttribute("Counter");
                String instance = e.getAttribute("Instance");
                String intervalInMs = e.getAttribute("IntervalInMs");

                // New definitions get id -1, and the interval is read as milliseconds.
                CounterDefinition def = new CounterDefinition(
                    -1L, category, counter, instance, new Duration(Long.parseLong(intervalInMs)));

                // Definitions that ExpandDefinition rejects are left out of the result.
                CounterDefinition expDef = ExpandDefinition(def);

                if (expDef != null)
                    result.add(expDef);
            }
        }

        return result;
    }

    /**
     * Returns the definition unchanged, a clone carrying a tracked app's name as its instance, or
     * null when the placeholder refers to no tracked app.
     */
    private CounterDefinition ExpandDefinition(CounterDefinition definition)
    {
        if (StringUtils.equals(definition.CategoryName, "Process"))
        {
            Ref<Integer> appIndex = new Ref<Integer>();

            // resolve a monitored-app placeholder instance to the tracked app's name
            if (CounterDefinition.IsMonitoredAppInstanceName(definition.InstanceName, appIndex))
            {
                String[] apps = appTracker.getAppNamesOrdered();
                // For example, a placeholder index of 2 with only two tracked apps returns null,
                // so that counter is dropped.
                if (appIndex.get() >= apps.length)
                    return null;

                definition = CounterDefinition.CloneInstance(definition,  apps[appIndex.get()]);
            }
        }
        return definition;
    }

}
