/*
 * Counts type-12 messages per sender name and draws the counts as a one-row jCharts bar chart that
 * fills the panel. The receiver calls manageMessage, which increments the count while holding the
 * cntMap lock and schedules a repaint on the Swing event thread. paint copies the map under the
 * same lock and builds the chart from that copy, so counting and drawing never use the map at the
 * same time.
 */
package obtenia.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import obtenia.msg.MessageListener;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;

import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.DataSeries;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.BarChartProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.test.TestDataGenerator;
import org.jCharts.types.ChartType;

final public class MessagesPanelGraph extends JPanel implements
        MessageListener {
    private static Logger log = Logger.getLogger(MessagesPanelGraph.class
            .getName());

    /**
     * Holds this panel so the anonymous repaint Runnable can reach it.
     */
    JPanel myself;

    /**
     * Maps each sender name to an Integer count; every access is guarded by synchronizing on this
     * map.
     */
    private HashMap cntMap;

    public MessagesPanelGraph() throws Exception {
        this.cntMap = new HashMap();

        build();

        Helper.singleton().receiver.addListener(
                (byte) 12, this);

        myself = this;
    }

    private void build() {
        setMinimumSize(new Dimension(100, 80));
    }

    public void paint(Graphics g) {

        try {
            String title = "";

            Map snap;
            // The copy lets the loop below iterate without holding the lock while incTicketStats
            // keeps counting.
            synchronized (cntMap) {
                snap = new HashMap(cntMap);
            }
            String[] names = new String[snap.size()];
            // One row with one column per sender. {"a"=3,"b"=1} gives names a and b, in HashMap
            // iteration order, and data [[3,1]], so bar order is not fixed.
            double[][] data = new double[1][names.length];

            Iterator i = snap.entrySet().iterator();

            Map.Entry entry = null;

            int ii = 0;
            while (i.hasNext()) {
                entry = (Map.Entry) i.next();
                names[ii] = (String) entry.getKey();
                data[0][ii] = ((Integer) entry.getValue()).intValue();

                ii++;
            }

            DataSeries series = new DataSeries(names, null,
                    null,
                    null
                    );

            AxisChartDataSet axisChartDataSet;

            String[] labels = { "ticket" };
            // A single series labelled ticket, with its paint taken from
            // TestDataGenerator.getRandomPaints for the one data row.
            axisChartDataSet = new AxisChartDataSet(data, labels, TestDataGenerator
                    .getRandomPaints(data.length), ChartType.BAR,
                    new BarChartProperties());

            series.addIAxisPlotDataSet(axisChartDataSet);

            Dimension siz = getSize();

            // The chart is sized to the panel's current width and height on each paint.
            AxisChart axisChart = new AxisChart(series, new ChartProperties(),
                    new AxisProperties(), null, (int) siz.getWidth(), (int) siz
                            .getHeight());

            Graphics2D g2 = (Graphics2D) g;
            axisChart.setGraphics2D(g2);
            axisChart.render();

        } catch (Exception ex) {
            // Any failure while building or rendering the chart is shown in a dialog from inside
            // paint.
            GuiUtils.showException(this, ex);
        }

    }

    public void manageMessage(byte msgType, String msgFrom, String msgData) {
        incTicketStats(msgFrom);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                myself.repaint();
            }
        });
    }

    /**
     * The first message from a name stores 1; each later one replaces the value with count + 1.
     */
    private void incTicketStats(String name) {
        synchronized (cntMap) {
            Integer itot = (Integer) cntMap.get(name);

            if (itot == null) {
                cntMap.put(name, new Integer(1));
            } else {
                cntMap.put(name, new Integer(itot.intValue() + 1));
            }
        }
    }
}
