/*
 * Records JGit progress callbacks as readable lines for a pull. start adds a fixed line, each task
 * adds "title: totalWork" (e.g. Receiving objects: 120), and endTask adds "finish"; per-unit
 * updates are ignored and it never asks to cancel.
 */
package kd.bos.devportal.business.git;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.lib.ProgressMonitor;

public class PullProgressMonitor implements ProgressMonitor{
	private List<String> pullInfo = new ArrayList<>(10);

	@Override
	public void start(int totalTasks) {
		pullInfo.add("start pull repository");
	}

	@Override
	public void beginTask(String title, int totalWork) {
		pullInfo.add(title + ": " + totalWork);
		
	}

	@Override
	public void update(int completed) {
	} 	
	
	@Override
	public void endTask() {
		pullInfo.add("finish");
	}

	@Override
	public boolean isCancelled() {
			return false;
	}

	public List<String> getPullInfo() {
			return pullInfo;
	}

	public void setPullInfo(List<String> pullInfo) {
			this.pullInfo = pullInfo;
	}

}
