/*
 * Callback for the end of the tick animation; CircularProgressButton redraws in answer.
 */
package com.evnelia.maker.Views.SubmitButton;

public interface DrawingMarkListner {
    void DrawingFinished();
}
