/*
 * A modal progress dialog for a download, shown only if the download is still running two seconds
 * after startDownload. The download code calls startDownload with the total, next with progress
 * values and setFinish when done. getStatus lets a caller see whether the user cancelled with the
 * button or by closing the window. The status field is volatile and the finish flag is guarded by
 * the object's monitor, because the timer thread reads them while other threads write them.
 */
package kz.obmerex.nursign.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import kz.obmerex.nursign.gui.util.GUIUtilities;

public class DownLoadDialog extends JDialog {

	private ResourceBundle bundle;
	private JProgressBar progressBar;
	/**
	 * Boxed, and null until startDownload first sets it to false.
	 */
	private Boolean finish;

	public enum STATUS {
		DOWNLOADING, DOWNLOADED, CANCELED, ERROR
	}

	/**
	 * Volatile, so a cancel set on the Swing event thread is visible to a thread polling
	 * getStatus.
	 */
	private volatile STATUS status = STATUS.DOWNLOADING;

	public DownLoadDialog(ResourceBundle bundle) {
		this.bundle = bundle;
		init();
	}

	private void init() {
		setModal(true);
		setAlwaysOnTop(true);
		setTitle(bundle.getString("dialog.download.title"));
		// Closing hides the dialog instead of disposing it, so the instance GUIFabric caches can
		// be shown again for the next download.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setFocusable(true);
		setResizable(false);
		initComponents();
	}

	private void initComponents() {
		addWindowListener(new WindowAdapter() {
			// Invoked when a window is in the process of being closed.
			// The close operation can be overridden at this point.
			public void windowClosing(WindowEvent e) {
				// Closing the window counts as a cancel, the same as pressing the button.
				doCancel();
				System.out.println("closing");
			}

			// Invoked when a window has been closed as the result of calling
			// dispose on the window.
			public void windowClosed(WindowEvent e) {
				System.out.println("closed");
			}
		});
		Container contentPane = getContentPane();
		contentPane.setBackground(GUIUtilities.FORM_COLOR);
		contentPane.setLayout(new BorderLayout());
		contentPane.add(createMainPanel(), BorderLayout.CENTER);
		contentPane.add(createButtonPanel(), BorderLayout.SOUTH);
		this.pack();
	}

	private JPanel createButtonPanel() {
		JPanel panel = new JPanel();
		JButton cancelButton = new JButton(bundle.getString("button.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doCancel();
			}
		});
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.setOpaque(false);
		panel.add(Box.createHorizontalGlue());
		panel.add(cancelButton);
		return panel;

	}

	private JPanel createMainPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBorder(new EmptyBorder(10, 5, 10, 5));
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		mainPanel.add(progressBar);
		return mainPanel;
	}

	private void doCancel() {
		// Only records the request; the dialog is not hidden here, and stopping the transfer is
		// left to whoever reads getStatus.
		status = STATUS.CANCELED;
	}

	public STATUS getStatus() {
		return status;
	}

	public void next(int i) {
		// The value is measured against the maximum set in startDownload; for example, max 1000
		// with next(250) paints 25%.
		progressBar.setValue(i);
	}

	public void startDownload(int max) {
		// Reset before the timer is armed, so a finish flag left over from an earlier download
		// cannot suppress this one's dialog.
		finish = false;
		status = STATUS.DOWNLOADING;

		progressBar.setMinimum(0);
		progressBar.setMaximum(max);
		progressBar.setValue(0);
		// Each download gets a new one-shot Timer; its task cancels the timer so the timer's
		// thread ends after that single run.
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// If setFinish(true) arrives within the 2000 ms, the dialog is not shown. Because
				// the dialog is modal, showDialog blocks this timer thread until the dialog is
				// hidden.
				if (!isFinish()) {
					showDialog();
				}
				timer.cancel();
			}
		};
		// show the dialog only if the download is still running after 2 sec
		timer.schedule(timerTask, 2000);
	}

	/**
	 * Synchronized together with isFinish, so the timer thread reads the latest value.
	 */
	public synchronized void setFinish(Boolean f) {
		finish = f;
	}

	private synchronized Boolean isFinish() {
		return finish;
	}

	public void showDialog() {
		setVisible(true);
		setAlwaysOnTop(true);
	}

	public void hideDialog() {
		// Hiding the dialog releases the timer thread blocked in showDialog.
		setVisible(false);
	}

	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
	}

}
