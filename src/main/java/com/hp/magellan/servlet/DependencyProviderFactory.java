/*
 * Tells Jersey which classes Spring supplies: each class in the given resource set gets a
 * DependencyProvider backed by the bean factory.
 */
package com.hp.magellan.servlet;

import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.springframework.beans.factory.BeanFactory;

@AllArgsConstructor
public class DependencyProviderFactory implements IoCComponentProviderFactory {
  @NonNull private final BeanFactory beanFactory;
  @NonNull private final Set<Class<?>> resourceClasses;

  @Override
  public IoCComponentProvider getComponentProvider(Class<?> c) {
    // The context is never read, so null is passed.
    return getComponentProvider(null, c);
  }

  @Override
  public IoCComponentProvider getComponentProvider(ComponentContext cc, Class<?> c) {
    if (resourceClasses.contains(c)) {
      return new DependencyProvider(c, beanFactory);
    } else {
      // Null for any class outside the set leaves Jersey to build it itself.
      return null;
    }
  }
}
