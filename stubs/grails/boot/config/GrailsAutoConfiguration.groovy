/*
 * Stand-in for Grails' GrailsAutoConfiguration, the host's part of a Grails 7 application: every
 * *Service, *Controller, @Artefact('Job'), *GrailsPlugin and BootStrap class of the lorlatia
 * packages and of the application's package becomes a singleton bean named as Grails names it,
 * wired by name; entities get GORM-like binding; when the context is up, plugin descriptors get
 * doWithApplicationContext and each BootStrap runs init.
 */
package grails.boot.config

import grails.artefact.Artefact
import grails.core.GrailsApplication
import grails.gorm.GormStore
import grails.gorm.MultiTenant
import grails.plugins.Plugin
import grails.plugins.quartz.QuartzGrailsPlugin
import grails.util.Holders
import grails.web.UrlMappingsDispatcher

import org.springframework.beans.factory.support.AbstractBeanDefinition
import org.springframework.beans.factory.support.BeanDefinitionRegistry
import org.springframework.beans.factory.support.GenericBeanDefinition
import org.springframework.boot.autoconfigure.EnableAutoConfiguration
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationListener
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.context.annotation.Import
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar
import org.springframework.context.event.ContextRefreshedEvent
import org.springframework.core.type.AnnotationMetadata

@EnableAutoConfiguration
@Import([GrailsAutoConfiguration.ArtefactRegistrar, QuartzGrailsPlugin, UrlMappingsDispatcher])
class GrailsAutoConfiguration implements ApplicationListener<ContextRefreshedEvent> {

    void onApplicationEvent(ContextRefreshedEvent event) {
        ApplicationContext context = event.applicationContext
        Holders.applicationContext = context
        // Only doWithApplicationContext runs on plugin beans here; Grails also runs the other
        // plugin phases, such as doWithSpring.
        context.getBeansOfType(Plugin).values()*.doWithApplicationContext()
        if (context.containsBean('bootStrap')) {
            // init is called with no argument in this stub, whereas Grails passes the servlet
            // context to a BootStrap's init.
            context.getBean('bootStrap').init.call()
        }
    }

    static class ArtefactRegistrar implements ImportBeanDefinitionRegistrar {
        void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            def scanner = new ClassPathScanningCandidateComponentProvider(false)
            scanner.addIncludeFilter { reader, factory -> true }
            List<Class> jobs = []
            List<String> applications = registry.beanDefinitionNames.collect { registry.getBeanDefinition(it).beanClassName }
                .findAll { it && GrailsAutoConfiguration.isAssignableFrom(Class.forName(it, false, getClass().classLoader)) }
            for (String pkg in ['lorlatia'] + applications.collect { it.substring(0, it.lastIndexOf('.')) }) {
                for (candidate in scanner.findCandidateComponents(pkg)) {
                    Class type = Class.forName(candidate.beanClassName, false, getClass().classLoader)
                    String name = type.simpleName
                    boolean job = type.getAnnotation(Artefact)?.value() == 'Job'
                    if (MultiTenant.isAssignableFrom(type)) {
                        GormStore.register(type)
                    }
                    if (job) {
                        jobs << type
                    }
                    if (job || name.endsWith('Service') || name.endsWith('Controller') || name == 'BootStrap' || Plugin.isAssignableFrom(type)) {
                        def definition = new GenericBeanDefinition(beanClass: type, autowireMode: AbstractBeanDefinition.AUTOWIRE_BY_NAME)
                        registry.registerBeanDefinition(name[0].toLowerCase() + name.substring(1), definition)
                    }
                }
            }
            def grailsApplication = new GenericBeanDefinition(beanClass: GrailsApplication)
            grailsApplication.propertyValues.add('jobs', jobs)
            registry.registerBeanDefinition('grailsApplication', grailsApplication)
        }
    }
}
