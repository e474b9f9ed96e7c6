public class CaptionField extends Gauge {
	
	public CaptionField(String label, boolean interactive, int maxValue, int initialValue) {
		// Every instance uses the Layout.GAUGE style.
		super(label, interactive, maxValue, initialValue, Layout.GAUGE);
	}

	public void refresh() {
		invalidate();		
	}

}
