/*
 * Shows a frame with a note at the top, a progress bar at the bottom and a slideshow of images in
 * the middle. The constructor lays out and shows the window at once, then starts a timer that
 * switches to the next image every three seconds. addImage can be called from any thread, because
 * it hands the list change to the Swing event thread. The window's close button does nothing by
 * itself, so the WindowListener passed in decides what closing means. close stops the timer before
 * disposing the frame.
 */
package gardarex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CustomProgress extends JFrame {

    final JLabel noteLabel;
    final JProgressBar progressBar;
    final JLabel imageLabel;
    final List<ImageIcon> images = new ArrayList<ImageIcon>();
    final Timer slideShow;
    /**
     * Count of images shown so far; taken modulo the list size it picks the next image, so images
     * added later join the rotation.
     */
    int shown = 0;

    public CustomProgress(String title, String note, WindowListener listener) {
        super(title);
        noteLabel = new JLabel(note);
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        imageLabel = new JLabel();
        imageLabel.setHorizontalAlignment(SwingConstants.CENTER);

        getContentPane().add(imageLabel, BorderLayout.CENTER);
        getContentPane().add(noteLabel, BorderLayout.NORTH);
        getContentPane().add(progressBar, BorderLayout.SOUTH);
        noteLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        // Without this the frame would hide itself on close; instead only the listener added below
        // reacts to the close button.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(listener);
        setMinimumSize(new Dimension(400, 120));
        pack();
        setLocationRelativeTo(null);
        setVisible(true);

        // A Swing timer fires on the event thread, so showNextImage and the images list are only
        // touched from that thread.
        slideShow = new Timer(3000, e -> showNextImage());
        slideShow.start();
    }

    public void setNote(String note) {
        noteLabel.setText(note);
    }

    public void setProgress(int progress) {
        progressBar.setValue(progress);
    }

    public void addImage(Image image) {
        // A null image fails here, on the caller's thread, before anything is posted to the event
        // thread.
        ImageIcon icon = new ImageIcon(Objects.requireNonNull(image, "Not a readable image"));
        SwingUtilities.invokeLater(() -> {
            images.add(icon);
            // The first image is shown at once rather than waiting up to three seconds for the
            // timer.
            if (images.size() == 1) {
                showNextImage();
            }
        });
    }

    void showNextImage() {
        if (images.isEmpty()) {
            return;
        }
        // Example: with 3 images and shown at 4, index 4 % 3 = 1 is displayed and shown becomes 5;
        // pack then resizes the window to fit the new icon.
        imageLabel.setIcon(images.get(shown++ % images.size()));
        pack();
    }

    public void close() {
        slideShow.stop();
        dispose();
    }
}
