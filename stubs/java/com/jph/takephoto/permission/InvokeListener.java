/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no registry serves: asked by
 * TakePhotoInvocationHandler before a call that needs permissions; the call goes ahead only when
 * the answer is GRANTED.
 */
package com.jph.takephoto.permission;

import com.jph.takephoto.model.InvokeParam;

public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
