package se.dw.rocketlauncher.widgets;

class DismissDialogRunnable implements Runnable {
    final FolderContainerView$2$5 outer;

    DismissDialogRunnable( FolderContainerView$2$5 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // dialog must already be set by a click on the folder.
        outer.this$1.this$0.dialog.dismiss();
    }
}
