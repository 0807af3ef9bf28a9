package sg;

import java.util.TimerTask;

class TimerCanvasClosure extends TimerTask {
	
	final TimerCanvas canvas;
	
	TimerCanvasClosure(TimerCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		TimerCanvas._access$0(canvas, false, 5);
		if ("00:00:00".equals(TimerCanvas._access$1(canvas))) {
			TimerCanvas._access$2(canvas);
		} else {
			canvas.repaint();
		}
	}
}
