/*
 * Extends the totals builder with a chart: after the parent fills pgContex, makeGraph reads
 * timeList and draws one clustered bar per time bucket, its height the bucket's getRealPrice
 * divided by 100. The chart is encoded as PNG into a byte stream stored under graphPngStream.
 */
package obtenia.wui;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import obtenia.util.I18n;

import org.jCharts.axisChart.AxisChart;
import org.jCharts.chartData.AxisChartDataSet;
import org.jCharts.chartData.DataSeries;
import org.jCharts.encoders.PNGEncoder;
import org.jCharts.properties.AxisProperties;
import org.jCharts.properties.ChartProperties;
import org.jCharts.properties.ClusteredBarChartProperties;
import org.jCharts.test.TestDataGenerator;
import org.jCharts.types.ChartType;

public class SoldoutGraph extends Soldout {
	/**
	 * The logger is named after Soldout, so this class logs under the parent's logger.
	 */
	private static Logger log = Logger.getLogger(Soldout.class.getName());

	public void compose_soldout(HashMap pgContex, Map<String, String> requestParams) throws Exception {
		// The parent must run first: it fills timeList and throws when no rows match, so makeGraph
		// never runs without data.
		super.compose_soldout(pgContex, requestParams);
		makeGraph(pgContex);
	}

	private void makeGraph(HashMap pgContex) throws Exception {
		ArrayList timeList = (ArrayList) pgContex.get("timeList");
		String series[] = { I18n.s("venduto") };
		String x_axis_labels[] = new String[timeList.size()];
		// One series row with one column per time bucket.
		double data[][] = new double[1][timeList.size()];
		int zone_idx = 0;
		for (HashMap timeMap : (ArrayList<HashMap>) timeList) {
			Date startDate = (Date) timeMap.get("startDate");
			x_axis_labels[zone_idx] = VmHelper.nowaday(startDate);
			log.fine("startDate=" + startDate);
			Subtot subtot = (Subtot) timeMap.get("breakSubtot");
			log.finer("" + subtot.getRealPrice());
			// The division is integer before widening, so the remainder is dropped, e.g. 12345
			// becomes 123.0.
			data[0][zone_idx] = subtot.getRealPrice() / 100;
			zone_idx++;
		}

		DataSeries dataSeries = new DataSeries(x_axis_labels, null, I18n.s("venduto"),
				VmHelper.partyName());
		// The single series gets one random paint from the jCharts test generator.
		AxisChartDataSet axisChartDataSet = new AxisChartDataSet(data, series, TestDataGenerator.getRandomPaints(1),
				ChartType.BAR_CLUSTERED, new ClusteredBarChartProperties());
		dataSeries.addIAxisPlotDataSet(axisChartDataSet);
		AxisProperties axisProperties = new AxisProperties();
		axisProperties.setXAxisLabelsAreVertical(true);
		AxisChart axisChart = new AxisChart(dataSeries, new ChartProperties(), axisProperties, null, 1000, 600);
		log.fine("make png");
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		PNGEncoder.encode(axisChart, out);
		// The stored value is the ByteArrayOutputStream itself, holding the PNG bytes of the 1000
		// by 600 chart.
		pgContex.put("graphPngStream", out);

	}
}
