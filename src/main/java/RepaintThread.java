/**
 * Runs a polling loop that repaints the active media screen. It sleeps 100 ms at first, switches
 * to 300 ms while Layout has no active screen and back to 100 ms after a full repaint. When the
 * screen was used within the last three minutes, it walks the static queue of targets filled by
 * addRepaintTarget: in full-repaint mode it calls hasAnimation on each target and repaints the
 * whole screen, otherwise it repaints one rectangle covering the targets that report an animation.
 * Once running is set, a screen the display no longer shows is dropped from Layout, and the next
 * pass without one resets Layout and clears running.
 */
public class RepaintThread extends Thread {

    public static boolean running;
    private static RepaintQueue repaintQueue;

    public void run() {
        long interval = 100;
        Object[] targets;
        while (true) {
            try {
                Thread.sleep(interval);
                ActiveMedia activeMedia = Layout.activeMedia;
                if (activeMedia == null) {
                    if (running) {
                        Layout.reset();
                        running = false;
                    }
                    interval = 300;
                } else {
                    // repaint only while the screen was used within the last three minutes
                    if (System.currentTimeMillis() - activeMedia.lastAccess < 180000L) {
                        boolean fullRepaint = activeMedia.isFullRepaint();

                        if (repaintQueue != null) {
                            targets = repaintQueue.getTargets();
                            if (fullRepaint) {
                                for (int i = 0; i < targets.length; i++) {
                                    Widget target = (Widget) targets[i];
                                    // A null entry ends the list, so later slots are not read.
                                    if (target == null) {
                                        break;
                                    }
                                    // Each target is still asked, though its answer goes unused
                                    // because the whole screen is repainted.
                                    target.hasAnimation();
                                }
                            } else {
                                // width and height hold the right and bottom edges of the union,
                                // not sizes, until the repaint call subtracts the start.
                                int startX = Integer.MAX_VALUE;
                                int startY = Integer.MAX_VALUE;
                                int width = 0;
                                int height = 0;

                                for (int i = 0; i < targets.length; i++) {
                                    Widget target = (Widget) targets[i];
                                    if (target == null) {
                                        break;
                                    }

                                    boolean hasAnimation = target.hasAnimation();
                                    if (hasAnimation) {
                                        int x = target.getAbsoluteX();
                                        if(x < startX) {
                                            startX = x;
                                        }
                                        if(x + target.measuredWidth > width) {
                                            width = x + target.measuredWidth;
                                        }

                                        int y = target.getAbsoluteY();
                                        if(y < startY) {
                                            startY = y;
                                        }
                                        if(y + target.measuredHeight > height) {
                                            height = y + target.measuredHeight;
                                        }
                                    }
                                }
                                // Example: animating targets at (10,20) sized 50x30 and at (40,5)
                                // sized 20x10 give edges 60 and 50 and a repaint of (10, 5, 50,
                                // 45); width stays 0 when nothing animated.
                                if(width > 0) {
                                    activeMedia.repaint(startX, startY, width - startX, height - startY);
                                }
                            }
                        }


                        if (fullRepaint) {
                            activeMedia.repaint();
                            interval = 100;
                        }
                    }

                    if (running && Layout.display.getCurrent() != activeMedia) {
                        // Clearing activeMedia here sends the next pass into the reset branch.
                        Layout.activeMedia = null;
                    }
                }
            } catch (InterruptedException ex) {

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void addRepaintTarget(Widget target) {
        // The queue is created on first use, so a removal before any add does nothing.
        if (repaintQueue == null) {
            repaintQueue = new RepaintQueue();
        }
        // A target already queued is not added twice.
        if(!repaintQueue.contains(target)) {
            repaintQueue.add(target);
        }
    }

    public static void removeRepaintTarget(Widget target) {
        if (repaintQueue != null) {
            repaintQueue.remove(target);
        }
    }

}
