/*
 * Holds the control-flow state of one template run: separate continue, break and return flags,
 * plus the handler running the template. The flags start cleared and stay set until the matching
 * unset method is called, since nothing here resets them.
 */
package kr.obnetec.template;

/**
 * <code>TemplateContext</code> class denotes template context information.
 */
public class TemplateContext {

	private boolean continueFlag;
	private boolean breakFlag;
	private boolean returnFlag;

	/**
	 * Fixed at construction; no setter exists.
	 */
	private TemplateHandler templateHandler;

	public TemplateContext(TemplateHandler handler) {
		continueFlag = false;
		breakFlag = false;
		returnFlag = false;

		this.templateHandler = handler;
	}

	public boolean isBreakFlag() {
		return breakFlag;
	}

	public void setBreakFlag() {
		this.breakFlag = true;
	}

	public void unsetBreakFlag() {
		this.breakFlag = false;
	}

	public boolean isContinueFlag() {
		return continueFlag;
	}

	public void setContinueFlag() {
		this.continueFlag = true;
	}

	public void unsetContinueFlag() {
		this.continueFlag = false;
	}

	public boolean isReturnFlag() {
		return returnFlag;
	}

	public void setReturnFlag() {
		this.returnFlag = true;
	}

	public void unsetReturnFlag() {
		this.returnFlag = false;
	}

	public TemplateHandler getTemplateHandler() {
		return templateHandler;
	}
}
