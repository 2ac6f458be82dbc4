/*
 * Builds jCharts axis charts from a value matrix. Callers allocate the matrix with doubleMatrix,
 * fill one row per series, then pass it to makeAxisChart, which wraps it in a single data set and
 * returns a chart of the given pixel size.
 */
package obtenia.wui;

import java.awt.Paint;
import java.util.logging.Logger;

import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.DataSeries;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.ChartTypeProperties;
import org.jCharts.types.ChartType;

public final class JChartsHelper {
    private static Logger log = Logger.getLogger(JChartsHelper.class.getName());

    public static double[][] doubleMatrix(int pr, int pc) {
        return new double[pr][pc];
    }

    public static AxisChart makeAxisChart(String sTitle, String sX, String sY,
            String[] sSeries, Paint[] paintSeries, double[][] dValues,
            ChartType chartType, ChartTypeProperties chartTypeProperties,
            int w_chart, int h_chart) throws Exception {
        // data
        DataSeries dataSeries = new DataSeries(sSeries, sX, sY, sTitle);
        // sSeries goes into DataSeries as the axis labels, not as series names. Legend labels are
        // passed as null, and each row of dValues is drawn with the paint at the same index.
        dataSeries.addIAxisPlotDataSet(new AxisChartDataSet(dValues, null,
                paintSeries, chartType,
                chartTypeProperties));

        // Default chart and axis properties are used, and the legend properties are null.
        AxisChart axisChart = new AxisChart(dataSeries, new ChartProperties(),
                new AxisProperties(), null, w_chart, h_chart);
        return axisChart;
    }
}
