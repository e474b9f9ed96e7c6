public class CaptionField extends Gauge {
	
	public CaptionField(String label, boolean interactive, int maxValue, int initialValue) {
		// Every instance uses the Styles.gauge style.
		super(label, interactive, maxValue, initialValue, Styles.gauge);
	}

	public void refresh() {
		invalidate();		
	}

}
