/*
 * Jersey component provider whose instances come from a Spring BeanFactory, looked up by the
 * stored class.
 */
package com.hp.magellan.servlet;

import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.beans.factory.BeanFactory;

@AllArgsConstructor
public class DependencyProvider implements IoCInstantiatedComponentProvider {
  @NonNull private final Class<?> clazz;
  @NonNull private final BeanFactory beanFactory;
 
  @Override
  public Object getInstance() {
    return beanFactory.getBean(clazz);
  }
 
  @Override
  public Object getInjectableInstance(Object o) {
    // Returns its argument as is, so injection targets the bean itself.
    return o;
  }
}
